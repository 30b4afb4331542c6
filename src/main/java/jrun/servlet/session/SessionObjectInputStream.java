/*
 * Deserializes objects, resolving each class name first through a supplied class loader, then the
 * thread's context loader, and finally the default ObjectInputStream lookup. Dynamic proxy classes
 * are built from interfaces loaded through the supplied loader and defined in that same loader.
 */
package jrun.servlet.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Proxy;

/**
 * Sub-class of ObjectInputStream which uses a given
 * ClassLoader to resolve classes in the stream.
 */
class SessionObjectInputStream extends ObjectInputStream {
    ClassLoader loader;

    public SessionObjectInputStream(InputStream in, ClassLoader loader)
    throws IOException, StreamCorruptedException {
      super(in);
      this.loader = loader;
    }

    /**
     * Classes are looked up without being initialized, so static initializers run only on first
     * use. A miss in the supplied loader falls through silently; only a miss in the context loader
     * defers to the superclass.
     */
    protected Class resolveClass(ObjectStreamClass desc)
    throws IOException, ClassNotFoundException {
        String clsName = desc.getName();
        Class cls = null;
        try {
            // A null loader skips straight to the context loader.
            if (loader != null) {
                cls = Class.forName(clsName, false, loader);
            }
        } catch (ClassNotFoundException cnfx) { }
        
        if (cls == null) {
            try {
                // try the thread's context class loader
                cls = Class.forName(clsName, false, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException cnfx) {
                return super.resolveClass(desc);
            }
        }
        
        return cls;
    }

    /**
     * Proxy rejects an interface set it cannot combine, for example one not visible from the
     * loader, with IllegalArgumentException; that is rethrown as ClassNotFoundException so callers
     * see an ordinary resolution failure.
     */
    protected Class resolveProxyClass(String[] interfaces)
    throws IOException, ClassNotFoundException {
        Class[] cls = new Class[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            cls[i] = loader.loadClass(interfaces[i]);
        }

        try {
            return Proxy.getProxyClass(loader, cls);
        } catch (IllegalArgumentException e) {
            throw new ClassNotFoundException(null, e);
        }
    }    
}
