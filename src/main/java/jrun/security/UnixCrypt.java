package jrun.security;

/**
 * The traditional Unix crypt(3) of a password, over the served
 * implementation.
 */
public class UnixCrypt {

    public static String crypt(String original) {
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original);
    }

    public static String crypt(String original, String salt) {
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
    }

    /**
     * True when clearText encrypts, with the salt of encryptedText, to
     * encryptedText.
     */
    public static boolean matches(String encryptedText, String clearText) {
        // The first two characters of encryptedText are the salt crypt uses. Shorter or null text
        // never matches.
        return encryptedText != null && encryptedText.length() >= 2 &&
            crypt(clearText, encryptedText).equals(encryptedText);
    }
}
