package solberel.util;

import java.net.URL;

/**
 * A module's view of a CompositeClassLoader: it holds no URLs itself, and the URLs it is given
 * are added to the composite loader, so the modules deployed together share their classes.
 */
public class CompositeClassLoaderChild extends JRunURLClassLoader {
    private CompositeClassLoader compositeClassLoader;

    public CompositeClassLoaderChild(CompositeClassLoader parent) {
        // The child has no URLs of its own; every class comes through the composite parent.
        super(new URL[0], parent);
        compositeClassLoader = parent;
    }

    public void addURLs(URL[] urls) {
        // The URLs go to the shared parent, so the other children see them too.
        compositeClassLoader.addRegularURLs(urls);
    }

    public CompositeClassLoader getCompositeClassLoader() {
        return compositeClassLoader;
    }
}
