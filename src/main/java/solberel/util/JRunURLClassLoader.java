package solberel.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import solberel.instrument.InstrumentationService;

import jdk.internal.loader.Resource;
import jdk.internal.loader.URLClassPath;

/**
 * URLClassLoader that keeps its own URLClassPath object so class bytes can be
 * read directly and passed through the InstrumentationService before the class
 * is defined. It can also be given a set of other JRunURLClassLoaders which are
 * searched for classes and resources before the normal delegation.
 */
public class JRunURLClassLoader extends URLClassLoader {
    private URLClassPath ucp;
    private JRunURLClassLoader[] loadFrom;
    
    public JRunURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        // A private URLClassPath mirrors the superclass's path so findClass can read raw bytes;
        // addURL keeps both in step.
        ucp = new URLClassPath(urls, null);
    }
    
    public JRunURLClassLoader(URL[] urls) {
        super(urls);
        ucp = new URLClassPath(urls, null);
    }
    
    public JRunURLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
        ucp = new URLClassPath(urls, factory, null);
    }
    
    protected void addURL(URL url) {
        ucp.addURL(url);
        super.addURL(url);
    }

    public void setLoadFrom(JRunURLClassLoader[] loadFrom) {
        this.loadFrom = loadFrom;
    }
    
    public JRunURLClassLoader[] getLoadFrom() {
        return loadFrom;
    } 

    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, true);
    }
    
    /**
     * Synchronized on this loader, so concurrent loads through it are serialised.
     */
    public synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        if(loadFrom == null) { 
            return super.loadClass(name, resolve);
        } else {
            return loadFromLoadClass(name, resolve);
        }
    }
   
    /**
     * Only the loadFrom loaders' own paths are searched first, not their parents; after that
     * normal delegation applies.
     */
    public URL getResource(String name) { //short-circuits the parent delegation in super
        if(loadFrom != null) {
            URL resource = null;
            for (int i = 0; i < loadFrom.length; i++) {
                resource = loadFrom[i].findResource(name); 
                if(resource != null)
                    return resource;
            }
        }
        return super.getResource(name);
    }
   
    private Class loadFromLoadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        /* Check for previously loaded class */
        Class cls = findLoadedClass(name);
        if (cls == null) {
            /* Check for class already loaded by the loadFrom loaders */
            for (int i = 0; i < loadFrom.length; i++) {
                try {
                    cls = loadFrom[i].findLoadedClass(name);
                } catch (ClassCastException e){
                    //ignored, try the next loader
                }
                if (cls != null) {
                    break;
                }
            }
        }

        /* Let the loadFrom loaders find the class in their own class paths before
           delegating, so classes they can see are used in lieu of a different/replacement
           copy found elsewhere, which could cause hard to debug ClassCastExceptions. */
        if(cls == null) {
            for (int i = 0; i < loadFrom.length; i++) {
                try {
                    // findClass only searches each loader's own path, so this never recurses into
                    // another loader's loadFrom list.
                    cls = loadFrom[i].findClass(name);
                } catch (ClassNotFoundException cnfe) {}
                if (cls != null) { //Make sure the class is not loaded twice by two class loaders
                    break;
                }
            }
            // The superclass delegates to the parent and then calls this loader's findClass.
            if(cls == null) // invoke parent's loadClass which would trigger findClass on itself
                cls = super.loadClass(name, resolve);
        }
        if(resolve) {
            resolveClass(cls);
        }
            return cls;
        }
    
    protected synchronized Class findClass(String name) throws ClassNotFoundException {
        // Loaders listing this one in loadFrom call here without its loadClass lock, so a class
        // defined meanwhile is returned rather than defined twice.
        Class cls = findLoadedClass(name);
        if (cls != null) {
            return cls;
        }
        String path = name.replace('.', '/').concat(".class");
        Resource res = ucp.getResource(path, false);       
        
        if (res != null) {
            try {
                cls = defineClass(name, res);
            } catch (IOException ioe) {
                throw new ClassNotFoundException(name, ioe);
            }
            if (cls == null) {
                throw new ClassNotFoundException(name); 
            }
            return cls;
        } else {
            throw new ClassNotFoundException(name); 
        }
    }
   
    /*
     * Defines a Class using the class bytes obtained from the specified
     * Resource. The resulting Class must be resolved before it can be
     * used.
     */
    private Class defineClass(String name, Resource res) throws IOException {
        byte [] classBytes = res.getBytes();
        
        InstrumentationService is = InstrumentationService.getInstrumentationService();
        if(is != null) {
           // Bytes are instrumented before defineClass, the only point where they can still be
           // changed.
           classBytes = is.instrument(name, classBytes, this);
        }
        
        URL url = res.getCodeSourceURL();
        // The package must exist before the class is defined so its Manifest attributes attach to
        // it; classes in the default package skip this.
        definePackage(name, res, url);
        Certificate[] certs = res.getCertificates();
        CodeSource cs = new CodeSource(url, certs);
        return defineClass(name, classBytes, 0, classBytes.length, cs);
        }
   
    /*
     * Defines (if necessary) the Package prior to loading the class
     * specified by "name". This is necessary as the Package object
     * contains, among other things, the Manifest of the JAR file.
     */
    protected void definePackage(String name, Resource res, URL url) throws IOException {
            int i = name.lastIndexOf('.');
            if (i != -1) {
                String pkgname = name.substring(0, i);
                Package pkg = getPackage(pkgname);
                Manifest man = res.getManifest();
                // Defined only once per package name; later classes reuse the first definition
                // even if they come from a different JAR.
                if (pkg == null) {
                    if (man != null) {
                        definePackage(pkgname, man, url);
                    } else {
                        definePackage(pkgname, null, null, null, null, null, null, null);
                    }
                }
            }
        }

    public static  String classloaders() {
        return classloaders(Thread.currentThread().getContextClassLoader());
    }
    
    public static  String classloaders(ClassLoader cl) {
     // Walks from the given loader to the root; a null loader gives just "bootstrap class loader".
     StringBuffer sb = new StringBuffer();
     while(cl != null) {
      sb.append(cl.toString());
      cl = cl.getParent();
      sb.append(" ---> ");
     }
     sb.append("bootstrap class loader");
     return sb.toString();
    }
    
    public String toString() {
        URL[] urls =  ucp.getURLs();
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName()+" [");
        for(int i = 0; i < urls.length; i++){
            sb.append(urls[i]);
            if(i != urls.length-1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
