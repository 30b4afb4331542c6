package solberel.util;

import java.io.UnsupportedEncodingException;

/**
 * Turns file paths into URI text.
 */
public class StringURIUtil
{
    /**
     * Back slashes become slashes, and characters a URI may not hold are written as
     * <code>%xy</code> of their UTF-8 bytes.
     */
    public static String URIEncode(String path)
    {
        if (path == null)
            return null;
        return encode(path.replace('\\', '/'), "/.-_*~!'():@&=+$,;?#[]%");
    }

    /** Percent-encodes every character that is neither a letter, a digit nor one of safe. */
    static String encode(String s, String safe)
    {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || safe.indexOf(c) >= 0) {
                sb.append(c);
                continue;
            }
            byte[] bytes;
            try {
                bytes = String.valueOf(c).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = new byte[] {(byte) c};
            }
            for (int j = 0; j < bytes.length; j++) {
                sb.append('%');
                sb.append(Character.toUpperCase(Character.forDigit((bytes[j] >> 4) & 0xf, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(bytes[j] & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
