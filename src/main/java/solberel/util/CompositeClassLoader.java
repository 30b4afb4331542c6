/*
 * Class loader that starts with an empty URL list and gains URLs as they are added. addURLs
 * appends them and returns a new CompositeClassLoaderChild tied to this loader, and a null array
 * adds nothing.
 */
package solberel.util;

import java.net.URL;

import solberel.logger.Logger;

public class CompositeClassLoader extends JRunURLClassLoader {
    private Logger logger;

    public CompositeClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public CompositeClassLoader create() {
        return new CompositeClassLoader(getParent());
    }

    public synchronized CompositeClassLoaderChild addURLs(URL[] urls) {
        addRegularURLs(urls);

        return new CompositeClassLoaderChild(this);
    }

    public synchronized void addRegularURLs(URL[] urls) {
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                addURL(urls[i]);
            }
        }
    }
}
