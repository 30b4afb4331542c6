/*
 * Serializes an object into a byte array once, at construction, and builds a fresh copy on each
 * get(). Class resolution tries the thread's context loader first and the stream's default
 * resolution second. Equality and the hash code compare only the serialized bytes, so two wrappers
 * are equal exactly when their byte arrays match element by element.
 */
package jrun.ejb.invocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;

/**
 * An object held in its serialized form, like java.rmi.MarshalledObject, but read back through
 * the thread's context class loader, so that the classes of a deployed bean are found on the
 * server.
 */
public class InvocationMarshalledObject implements Serializable {

    private byte[] bytes;

    public InvocationMarshalledObject(Object object) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buffer);
        // A non-serializable part of the object makes writeObject throw NotSerializableException
        // here, so the constructor fails rather than get().
        out.writeObject(object);
        out.close();
        bytes = buffer.toByteArray();
    }

    public Object get() throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public boolean equals(Object object) {
        return object instanceof InvocationMarshalledObject
            && Arrays.equals(bytes, ((InvocationMarshalledObject) object).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    private static class ContextObjectInputStream extends ObjectInputStream {

        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Class.forName with initialize set to false loads the class without running its static
         * initializers. A missing context loader, or one that cannot find the class, falls through
         * to ObjectInputStream's default lookup.
         */
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution below
                }
            }
            return super.resolveClass(desc);
        }
    }
}
