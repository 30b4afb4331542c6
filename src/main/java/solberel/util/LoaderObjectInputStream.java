package solberel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 *	An ObjectInputStream that uses a specific classloader to resolve a class.
 */
public class LoaderObjectInputStream extends ObjectInputStream {
  protected ClassLoader classLoader = null;

  /**
   * The loader must be set before the first readObject call. The superclass constructor reads only
   * the stream header.
   */
  public LoaderObjectInputStream(ClassLoader loader, InputStream in) throws IOException, StreamCorruptedException {
    super(in);
    classLoader = loader;
  }

  protected Class resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException {
    // Only the given loader is consulted. A null loader resolves classes through the bootstrap
    // class loader.
    return Class.forName(v.getName(), false, classLoader);
  }
}
