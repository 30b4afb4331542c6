package solberel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

/**
 * Serialisation and field access by name.
 */
public class ObjectUtil
{
    public static byte[] serialize(Object o) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing flushes the stream's buffered data into bytes before they are read.
        out.close();
        return bytes.toByteArray();
    }

    /** Reads an object back, resolving its classes through the thread's context class loader. */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = ObjectUtil.class.getClassLoader();
        LoaderObjectInputStream in = new LoaderObjectInputStream(loader, new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /** The value of the named field, declared in the object's class or a superclass. */
    public static Object getValue(Object o, String field) throws Exception
    {
        // This throws NoSuchFieldException when the object has no such field.
        return field(o, field).get(o);
    }

    /** The type of the named field, or null when the object has no such field. */
    public static Class getType(Object o, String field) throws Exception
    {
        Field f = ClassUtil.getField(o.getClass(), field);
        return f == null ? null : f.getType();
    }

    public static void setValue(Object o, String field, Class type, Object value) throws Exception
    {
        // The value must suit the field's declared type, or Field.set throws
        // IllegalArgumentException.
        field(o, field).set(o, value);
    }

    public static void setValue(Object o, Object value, Field f) throws Exception
    {
        // The field is made accessible first, so private fields can be set too.
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Whether the object is a string, a wrapper of a primitive or a date. */
    public static boolean isObjectPrimitive(Object o)
    {
        return o != null && isObjectPrimitive(o.getClass().getName());
    }

    /** Whether the class named is a primitive, its wrapper, String or Date. */
    public static boolean isObjectPrimitive(String className)
    {
        return ClassUtil.isJavaPrimitive(className);
    }

    /**
     * Unlike getType, this fails with NoSuchFieldException instead of returning null.
     */
    private static Field field(Object o, String name) throws NoSuchFieldException
    {
        Field f = ClassUtil.getField(o.getClass(), name);
        if (f == null)
            throw new NoSuchFieldException(name);
        f.setAccessible(true);
        return f;
    }
}
