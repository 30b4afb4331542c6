package jrun.jsp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import solberel.resource.ResourceURLClassLoader;
import solberel.util.JRunURLClassLoader;
import solberel.util.NullClassLoader;

/**
 * Implementation of ServletContext for use by the JSPC class. Some of the
 * methods throw UnsupportedOperationException.
 */
class CompilerContext implements ServletContext {

    private String webRoot;
    private Hashtable props = new Hashtable();
    private Hashtable attributes = new Hashtable();
    private ClassLoader classLoader;
    private ClassLoader docRootClassLoader;

    /**
     * The web root is made canonical before the class loaders are built, because they read
     * webRoot.
     */
    public CompilerContext(String webRoot) {
        setWebRoot(webRoot);
        initClassLoader();
    }

    void initClassLoader() {
        // This loader resolves resources under the web root only, with no parent delegation, so
        // getResource never falls back to the classpath.
        try {
            docRootClassLoader =
                new ResourceURLClassLoader(
                    new URL[] { new File(webRoot).toURL()},
                    NullClassLoader.getNullClassLoader()
                );
        }
        catch (MalformedURLException e) {
            // ignore and keep docRootClassLoader null
        }

        // The page class path is WEB-INF/classes plus every .jar or .zip in WEB-INF/lib, with the
        // thread's context loader as parent.
        List classPathUrls = new ArrayList();

        // Class files in WEB-INF/classes
        URL url = getResource("/WEB-INF/classes/");
        if (url != null) {
            classPathUrls.add(url);
        }

        // Jar files in WEB-INF/lib
        String libPath = getRealPath("/WEB-INF/lib");
        if (libPath != null) {
            // listFiles returns null when the directory is missing, and then no library jars are
            // added.
            File[] files = new File(libPath).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    if (name.endsWith(".jar") || name.endsWith(".zip")) {
                        try {
                            classPathUrls.add(files[i].toURL());
                        }
                        catch (MalformedURLException mue) {
                            // skip this
                        }
                    }
                }
            }
        }

        classLoader =
            new JRunURLClassLoader(
                (URL[])classPathUrls.toArray(new URL[0]),
                Thread.currentThread().getContextClassLoader()
            );
    }

    /**
     * Sets this ServletContext's document root.
     */
    void setWebRoot(String wr) {
        // Falls back to the absolute path if resolving symbolic links or ".." fails.
        try {
            webRoot = new File(wr).getCanonicalPath();
        }
        catch (IOException ex) {
            webRoot = new File(wr).getAbsolutePath();
        }
    }
    
    /**
     * Sets an application-scope initialization parameter.
     */
    void setInitParameter(String name, String value) {
        props.put(name, value);
    }

    /**
     * Returns the paths, relative to the document root and with '/'
     * separators, of the entries in the given directory.
     * @see javax.servlet.ServletContext#getResourcePaths(java.lang.String)
     */
    public Set getResourcePaths(String str) {
        // The directory given by str is resolved under the web root.
        File file = new File(getRealPath(str));
        Set s = new TreeSet();
        // the filter only collects the names; nothing is accepted
        file.listFiles(new FilenameFilter() {
            public boolean accept(File f, String name) {
                // Each name is turned into a web-root-relative path. For example, with a root of
                // /app and a directory /app/pages, the entry a.jsp becomes /pages/a.jsp;
                // backslashes become '/'.
                String path = f.getAbsolutePath().substring(CompilerContext.this.webRoot.length()) + '/' + name;
                s.add(path.replace('\\', '/'));
                // Returning false keeps listFiles' own result empty; the names are gathered in the
                // set instead.
                return false;
            }
        });
        return s;
    }

     /**
     * @see javax.servlet.ServletContext#getServletContextName()
     */
    public String getServletContextName() {
        return "";
    }

    /**
     * @see javax.servlet.ServletContext#removeAttribute(java.lang.String)
     */
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * @see javax.servlet.ServletContext#setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String name, Object value) {
        // Hashtable rejects null keys, so a null name is ignored. A null value would still throw.
        if (name != null) {
            attributes.put(name, value);
        }
    }

    /**
     * @see javax.servlet.ServletContext#getAttribute(java.lang.String)
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @see javax.servlet.ServletContext#getAttributeNames()
     */
    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    /**
     * Returns the URL of a resource specified by <code>uripath</code>.
     * @param uripath  a URI path relative to this context's document root
     * @return the URL to the resource,
     *         or null if no resource was found
     */
    public URL getResource(String uripath) {
        // A leading '/' is stripped because class loader resource names are relative. An empty
        // uripath throws StringIndexOutOfBoundsException.
        if (uripath.charAt(0) == '/') {
            uripath = uripath.substring(1);
        }
        return docRootClassLoader.getResource(uripath);
    }

    /**
     * Returns an InputStream to the resource specified by <code>uripath</code>.
     * @param uripath  a URI path relative to this context's document root
     * @return an InputStream to the resource,
     *         or null if no resource was found
     */
    public InputStream getResourceAsStream(String uripath) {
        if (uripath.charAt(0) == '/') {
            uripath = uripath.substring(1);
        }
        return docRootClassLoader.getResourceAsStream(uripath);
    }

    /**
     * Returns an Enumeration of all application-scoped initialization
     * parameters.
     */
    public Enumeration getInitParameterNames() {
        return props.keys();
    }
   
    /**
     * Returns the value of the application-scoped initialization
     * parameter specified by <code>name</code>.
     */
    public String getInitParameter(String name) {
        return (String)props.get(name);
    }

    /**
     * Returns the absolute path on the file system to the specified resource.
     * @param uripath  a URI path relative to this context's document root.
     * @return the canonical path on the file system to the resource,
     *         or the absolute path if the canonical one cannot be resolved
     */
    public String getRealPath(String uripath) {
        // uripath is expected to start with '/', since it is joined to webRoot directly.
        File f = new File(webRoot + uripath);
        try {
            return f.getCanonicalPath();
        }
        catch (IOException ex) {
            return f.getAbsolutePath();
        }
    }

    /**
     * @deprecated
     */
    public void log(Exception ex, String message) {
        log(message, ex);
    }

    /**
     * Logs a message and an exception to stderr.
     */
    public void log(String message, Throwable t) {
        System.err.println(message);
        // t must not be null.
        t.printStackTrace();
    }

    /**
     * Logs a message to stdout.
     */
    public void log(String message) {
        System.out.println(message);
    }
   
    /**
     * Returns the major version of the Servlet specification that this
     * ServletContext supports.
     */
    public int getMajorVersion() {
        return 2;
    }
   
    /**
     * Returns the minor version of the Servlet specification that this
     * ServletContext supports.
     */
    public int getMinorVersion() {
        return 2;
    }

    /**
     * @return the class name of this class
     */   
    public String getServerInfo() {
        return getClass().toString();
    }

    /**
     * @see javax.servlet.ServletContext#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String uripath) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see javax.servlet.ServletContext#getNamedDispatcher(java.lang.String)
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * @deprecated
     * @see javax.servlet.ServletContext#getServlet(java.lang.String)
     */
    public Servlet getServlet(String name) {
        return null;
    }

    /**
     * @deprecated
     * @see javax.servlet.ServletContext#getServletNames()
     */
    public Enumeration getServletNames() {
        return null;
    }

    /**
     * @deprecated
     * @see javax.servlet.ServletContext#getServlets()
     */
    public Enumeration getServlets() {
        return null;
    }
    /**
     * @see javax.servlet.ServletContext#getMimeType(java.lang.String)
     */
    public String getMimeType(String uripath) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see javax.servlet.ServletContext#getContext(java.lang.String)
     */
    public ServletContext getContext(String uripath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a ClassLoader that can be used to load JSP page implementation
     * classes.
     * If a WEB-INF directory exists in <code>webRoot</code>, then the
     * ClassLoader will be able to load servlet classes from WEB-INF/classes and
     * WEB-INF/lib .
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

}
