package solberel.resource;

import java.net.URL;

import solberel.util.JRunURLClassLoader;

/**
 * The class loader of a web application, over the URLs of its resources.
 */
public class ResourceURLClassLoader extends JRunURLClassLoader
{
    public ResourceURLClassLoader(URL[] urls, ClassLoader parent)
    {
        // Passes the URLs and the parent on unchanged; only the type differs.
        super(urls, parent);
    }
}
