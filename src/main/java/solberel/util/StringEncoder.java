package solberel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes strings so that they hold only letters, digits and the characters
 * <code>. - * _ % +</code>, as keys that are split on other separators; decode reverses it.
 */
public class StringEncoder
{
    public static String encode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String decode(String s)
    {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
