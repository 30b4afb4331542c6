/*
 * Turns an object into Base64 text of its serialised bytes, and back.
 */
package solberel.util;

import java.io.IOException;

/**
 * Objects as Base64 text of their serialised form.
 */
public class Base64
{
    public static String toBase64(Object o) throws IOException
    {
        return java.util.Base64.getEncoder().encodeToString(ObjectUtil.serialize(o));
    }

    public static Object toObject(String text) throws IOException, ClassNotFoundException
    {
        // Whitespace around the text is trimmed first, because the basic decoder rejects
        // characters outside the Base64 alphabet.
        return ObjectUtil.deserialize(java.util.Base64.getDecoder().decode(text.trim()));
    }
}
