package jrun.security;

import org.apache.commons.codec.digest.Crypt;

/**
 * Implementation of JRunCrypter that performs one-way encryption
 * via the SHA-512 crypt; passwords stored by the traditional
 * UnixCrypt still match.
 */
public class JRunCrypterImpl implements JRunCrypter
{
	public JRunCrypterImpl()
	{	
	}
	
	/**
	 * Encrypt the given clearText and return the
	 * encrypted text 
	 */
	public String encrypt(String clearText){
		return(Crypt.crypt(clearText));    
	}
	
	/**
	 * This implementation does nothing and returns null since
	 * passwords cannot be decrypted
	 *
	 * @param encryptedText Ignored.
	 * @return null
	 */
	public String decrypt(String encryptedText) {
		return(null);
	}

	
	/**
	 * Encrypts the given clearText and compares it with
	 * the given encryptedText String
	 *
	 * @param encryptedText text that has been encrypted
	 * @param clearText use this to get it encrypted and compared
	 * @return True iff clearText encrypts to encryptedText
	 */
	public boolean matches(String encryptedText, String clearText) {
		return(encryptedText != null && encryptedText.length() >= 2 &&
		       Crypt.crypt(clearText, encryptedText).equals(encryptedText));
	}
	
	
    
    public static void main(String[] args)
    {
        if(args.length>=2)
					{
						System.out.println("["+args[0]+"] ["+args[1]+"] => ["+UnixCrypt.crypt(args[0], args[1])+"]");
					} 
					else if(args.length==1)
					{
            System.out.println("["+args[0]+"] => ["+UnixCrypt.crypt(args[0])+"]");
        }
		}    
}
