package jrun.security;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * Implementation of password encryption/decryption algorithm via Twofish
 * with a built in key maintained internally.  This algorithm can
 * be used to store the passwords in properties files in an encrypted
 * manner.
 */
public class JRunCrypterForTwofish implements JRunCrypter
{
	//	Digits for calculating Hex digits
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final byte[] HEX_BYTES = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
	
	//	16 byte key
	private static final byte[] keyArray =  new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
																										0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	Object	key				= null;
	int			inputSize;
	
	
	/**
	 * Public Constructor for JRunCrypterForTwofish.
	 */
	public JRunCrypterForTwofish()
	{
		try {
			key = Twofish_Algorithm.makeKey(keyArray);
		} catch (Exception e) {
			try {
				JRun.getLogger().logError(RB.getString(this, "JRunCrypter.initError"), e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		inputSize = Twofish_Algorithm.blockSize();
	}
	
  /**
   * Encrypts the input text using the built in key 
   * and Twofish algorithm.
   *
   * @param cleartext to encrypt
   * @return the encrypted blocks as a hex string
   */
	public String encrypt(String cleartext)
	{
		byte input[] = cleartext.getBytes();
		byte paddedInput[] = new byte[Math.max(1, (input.length + inputSize - 1) / inputSize) * inputSize];
		
		//	put the input into a byte buffer of whole 16 byte blocks (Twofish 16 bytes requirement)
		System.arraycopy(input, 0, paddedInput, 0, input.length);
		
		//	pad it with remaining 0's as terminator, if required
		if (input.length<inputSize)
			for(int i = input.length; i<inputSize; i++)
				paddedInput[i] = 0;

		//	Twofish block encryption, block by block
		byte byteCipherText[] = new byte[paddedInput.length];
		for (int i = 0; i < paddedInput.length; i += inputSize)
			System.arraycopy(Twofish_Algorithm.blockEncrypt(paddedInput, i, key), 0, byteCipherText, i, inputSize);

		//	convert it to hex string					
		return(toString(byteCipherText, 0, byteCipherText.length));
	}
	
  /**
   * Decrypts the input text using the built in key and
   * Twofish algorithm implementation.
   * It stops at the first 0 byte.
	 * @param encryptedText
	 * @return String decrypted text
   */
	public String decrypt(String encryptedText)
	{
		if ((encryptedText == null) || (encryptedText.length() == 0)) return encryptedText;
								
		byte input[] = toByte(encryptedText);
		if (input.length % inputSize != 0)
		{
			//	Seems that input is corrupt..
			JRun.getLogger().logError(RB.getString(this, "JRunCrypter.corruptData"));
			return("");
		}

		//	Twofish block decryption, block by block
		byte decryptBytes[] = new byte[input.length];
		for (int i = 0; i < input.length; i += inputSize)
			System.arraycopy(Twofish_Algorithm.blockDecrypt(input, i, key), 0, decryptBytes, i, inputSize);

		//	squeeze the bytes.. i.e. cut at the first 0, if any
		int paddingIndex = -1;
		for(int n=0; n<decryptBytes.length; n++)
		{
			if (decryptBytes[n] == 0)
			{					
				paddingIndex=n;
				break;
			}
		}
		
		String decryptedString;
		byte paddingRemovedBytes[];
		if(paddingIndex != -1)
		{
			paddingRemovedBytes = new byte[paddingIndex];
			System.arraycopy(decryptBytes, 0, paddingRemovedBytes, 0, paddingIndex);
			decryptedString = new String(paddingRemovedBytes);
			
		} else {
			paddingRemovedBytes = new byte[decryptBytes.length];
			System.arraycopy(decryptBytes, 0, paddingRemovedBytes, 0, decryptBytes.length);
		}
		
		//	the bytes are those of cleartext.getBytes() in encrypt
		return (new String(paddingRemovedBytes));
	}

  /**
   * Encrypts the given clearText and compares it with
   * the given encryptedText String
   *
   * @param encryptedText text that has been encrypted
   * @param clearText use this to get it encrypted and compared
   * @return True if clearText encrypts to encryptedText
   */
	public boolean matches(String encryptedText, String clearText) {
      String newEncryptedText = encrypt(clearText);
			return( encryptedText.equals(newEncryptedText) );			  					
	}	
	
	private static boolean areEqual(byte[] a, byte[] b)
	{
		int aLength = a.length;
		
		if (aLength != b.length)
			return(false);
						
		for(int i=0; i<aLength; i++)
			if (a[i] != b[i])
				return(false);
		
		return(true);
		
	}
	
	private static String toString(byte[] ba, int offset, int length)
	{
			char[] buf = new char[length * 2];
			for (int i = offset, j = 0, k; i < offset + length;) {
					k = ba[i++];
					buf[j++] = HEX_DIGITS[(k >>> 4) & 0x0F];
					buf[j++] = HEX_DIGITS[ k & 0x0F];
			}
			return new String(buf);
	}
	
	private static byte[] toByte(String encStr)
	{
		char[] buf = encStr.toCharArray();
		
		byte[] result = new byte[buf.length / 2];
		
		int resultIndex = 0;
		for (int i = 0; i < buf.length; i+= 2) 
		{
			char ch = buf[i];			
			byte firstByte = 0;
			byte secondByte = 0;
			for(int j=0;j<HEX_DIGITS.length; j++)
			{
				if (ch == HEX_DIGITS[j])
				{
					firstByte = HEX_BYTES[j];
					break;
				}
			}
			
			ch = buf[i+1];
			for(int j=0;j<HEX_DIGITS.length; j++)
			{
				if (ch == HEX_DIGITS[j])
				{
					secondByte = HEX_BYTES[j];
					break;
				}
			}						
				
			byte shiftedFirstByte = (byte) ((firstByte << 4) & 0xF0);
			byte shiftedSecondByte = (byte) ((secondByte) & 0x0F);
			
			byte mergedByte = (byte)(shiftedFirstByte | shiftedSecondByte);
			result[resultIndex++] = mergedByte;			
		}
		
		return result;
	}
	
	public static void main(String[] args)
	{
		JRunCrypterForTwofish algo = new JRunCrypterForTwofish();
		String encryptedString = algo.encrypt(args[0]);
		System.out.println("[" +args[0]+"]");
		System.out.println("=> ["+ encryptedString +"]");
	}	
}
