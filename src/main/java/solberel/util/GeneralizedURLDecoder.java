package solberel.util;

import solberel.logger.LoggerService;

/**
 * Does the same thing that URLDecoder.decode() does, but works directly
 * on bytes so java.io.Reader and/or java.io.Writer are not required
 * to be used. Added some special processing for character-encoding errors
 * that occur with the use of multi-byte character encodings.
 */
public class GeneralizedURLDecoder {

  /**
   * Decodes an application/x-www-form-urlencoded string using
   * the platform default encoding. Any consecutive sequences of the
   * form "<code>%<i>xy</i></code>" are decoded as bytes.
   *
   * @param s the <code>String</code> to decode
   */
  public static String decode(String s) {
    return decode(s, null);
  }
  /**
   * Decodes an application/x-www-form-urlencoded string using
   * a specific encoding scheme. The suppied encoding is used to determine
   * what characters are represented by any consecutive sequences of the
   * form "<code>%<i>xy</i></code>".
   *
   * @param s the <code>String</code> to decode
   * @param enc the name of a supported <a
   * href="../lang/package-summary.html#charenc">character
   * encoding</a>. 
   * @see URLEncoder#encode(java.lang.String, java.lang.String)
   */
  public static String decode(String s, String enc) {

    if (s == null)
      return null;
    //return the same object if there is no need for decoding
    if(s.indexOf('%') == -1 && s.indexOf('+') == -1 )
      return s;
    
    //avoid charAt(i) - use byte
    int        len  = s.length();
    // The deprecated getBytes keeps only the low eight bits of each char, so non-ASCII text that
    // is not already percent-encoded is mangled; input is expected to be ASCII.
    byte[]     bytes = new byte[len];
    s.getBytes(0,len,bytes,0);

    return decode(bytes, enc);
  }

  /**
   * Decodes an application/x-www-form-urlencoded byte array using
   * the platform default encoding. Any consecutive sequences of the
   * form "<code>%<i>xy</i></code>" are decoded as bytes.
   *
   * @param bytes the <code>byte[]</code> to decode
   */
  public static String decode(byte[] bytes) {
    return decode(bytes, null);
  }

  /**
   * Decodes an application/x-www-form-urlencoded byte array using
   * a specific encoding scheme. The suppied encoding is used to determine
   * what characters are represented by any consecutive sequences of the
   * form "<code>%<i>xy</i></code>".
   *
   * @param bytes the <code>byte[]</code> to decode
   * @param enc the name of a supported <a
   * href="../lang/package-summary.html#charenc">character
   * encoding</a>. 
   * @see URLEncoder#encode(java.lang.String, java.lang.String)
   */
  public static String decode(byte[] bytes, String enc) {

    if (bytes == null)
      return null;

    int        dstPos = 0;
    int        len = bytes.length;

    for (int srcPos = 0 ; srcPos < len ; ) {
      byte b;
      b = bytes[srcPos++];
      if (b == '+') {
        b = ' ';
      }else if (b == '%') {
        /*
         * If character after percent is not a valid hexadecimal
         * digit an IllegalArgumentException will be thrown.
         * Added additional test so if no digits follow the
         * percent an IllegalArgumentException will be thrown
         * saying that URI was malformed.
         */
        if(bytes.length < (srcPos + 2)) {
		  String msg = "";
		  try{
			  msg = new String(bytes, 0, bytes.length, enc);
		  }catch (Exception e){
			  e.printStackTrace();
		  }
		  String exString = RB.getString(GeneralizedURLDecoder.class, "GeneralizedURLDecoder.MalformedURI", msg);
		  LoggerService.createDefaultLogger().logError(exString);
          throw new IllegalArgumentException(exString);
        }
        // x2c throws IllegalArgumentException for any byte that is not a hex digit, so a lone "%"
        // followed by two other characters is rejected rather than passed through.
        b = x2c(bytes, srcPos);
        srcPos += 2;
      }
      // Decoding writes back into the same array; dstPos never passes srcPos because each "%xy"
      // shrinks three bytes to one. For the String overload this array is a fresh copy, but the
      // byte[] overload overwrites the caller's array.
      bytes[dstPos++] = b;
    }//end for each byte (was a char) in the original byte array

    // If the named encoding is unsupported, the exception is printed and decoding falls back to
    // the platform default charset below.
    if(enc != null) {
        try {
        // Backslashes in the decoded result are always turned into forward slashes, including
        // those produced by "%5C".
        return new String(bytes, 0, dstPos, enc).replace('\\', '/');
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    return new String(bytes, 0, dstPos).replace('\\', '/');
  }

  private static byte x2c(byte[] bytes, int offset) {

    byte b1,b2,b3;
    //if you throw an exception here, your code must be
    //sub-class IllegalArgumentException
    if( ((b1 = bytes[offset]) >= 0x30 && b1 <= 0x46 || b1 >= 0x61 && b1 <= 0x66) &&
        ((b2 = bytes[offset+1]) >= 0x30 && b2 <= 0x46 || b2 >= 0x61 && b2 <= 0x66)) {
      // Masking with 0x5F maps lowercase to uppercase, so "%4a" and "%4A" both give 0x4A: 4<<4 =
      // 64, plus 10 = 74.
      if(b1 >= 0x41)
        b3 = (byte)((b1&0x5F) - 'A' + 10);
      else
        b3 = (byte)(b1 - '0');
      b3 <<= 4;
      if(b2 >= 0x41)
        b3 += (byte)((b2&0x5F) - 'A' + 10);
      else
        b3 += (byte)(b2 - '0');
      return b3;
    }else {
      throw new IllegalArgumentException();
    }
  }
}
