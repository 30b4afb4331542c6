package solberel.util;

import java.nio.charset.Charset;

/**
 * Maps the charset names of MIME headers to the names Java knows.
 */
public class MIME2Java
{
    /** The Java name of the MIME charset, or the name itself when there is none. */
    public static String convert(String mimeName)
    {
        if (mimeName == null)
            return null;
        String name = mimeName.trim();
        // A quoted name such as "UTF-8" loses its quotes. A lone quote character is left as it is.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            name = name.substring(1, name.length() - 1);
        try {
            if (Charset.isSupported(name))
                return Charset.forName(name).name();
        } catch (IllegalArgumentException e) {
        }
        // When no charset matches, the original input is returned, still untrimmed and quoted.
        return mimeName;
    }
}
