package jrun.security;

/**
 * An interface implemented by classes providing credential encryption/decryption functionality to the JRun security manager.
 */
public interface JRunCrypter {

	/**
	 * Method encrypt
	 * @param plainText String
	 * @return String
	 */
	public String encrypt(String plainText);

	/**
	 * Method decrypt
	 * @param cipherText String
	 * @return String
	 */
	public String decrypt(String cipherText);

	/**
	 * Method matches
	 * @param plainText String
	 * @param cipherText String
	 * @return boolean
	 */
	public boolean matches(String plainText,String cipherText);


}
