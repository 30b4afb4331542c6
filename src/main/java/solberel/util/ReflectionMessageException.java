package solberel.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An exception whose message is built by reflection: the key is the exception's class name
 * without its package (nested classes as <code>Outer.Inner</code>), looked up in its package's
 * message bundle, and <code>{name}</code> placeholders take the values of its public fields.
 */
public class ReflectionMessageException extends Exception
{
    public ReflectionMessageException()
    {
    }

    public String getMessage()
    {
        return getMessage(this);
    }

    /** The message of any throwable built from its class name, public fields and root cause. */
    public static String getMessage(Throwable t)
    {
        Class cls = t.getClass();
        String name = cls.getName();
        String key = name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
        Map values = new HashMap();
        try {
            values.put("rootCause", cls.getMethod("getRootCause", new Class[0]).invoke(t, new Object[0]));
        } catch (Exception e) {
        }
        StringBuffer fields = new StringBuffer();
        Field[] f = cls.getFields();
        for (int i = 0; i < f.length; i++) {
            if (Modifier.isStatic(f[i].getModifiers()))
                continue;
            try {
                f[i].setAccessible(true);
                Object value = f[i].get(t);
                values.put(f[i].getName(), value);
                fields.append(fields.length() == 0 ? ": " : ", ").append(f[i].getName()).append('=').append(value);
            } catch (Exception e) {
            }
        }
        String pattern = RB.find(cls, key, Locale.getDefault());
        if (pattern == null)
            return key + fields;
        return RB.expandNames(pattern, values);
    }
}
