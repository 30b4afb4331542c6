/*
 * Implements the servlet context of one web application. It stores attributes and context init
 * parameters, delegates resource, MIME and dispatcher lookups to the WebApplication, and notifies
 * the application's listeners. start reloads the init parameters, sets initialized and fires
 * context-initialized. stop removes every attribute and then fires context-destroyed. Attribute
 * listeners are told of changes only while initialized is true.
 */
package jrun.servlet;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jrun.servlet.metadata.ContextParamMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

import solberel.kernel.JRun;
import solberel.resource.Resource;
import solberel.util.FileUtils;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;

public class JRunServletContext implements ServletContext
{
    private WebApplication webapp;
    private Hashtable attributes = new Hashtable();
    private Hashtable initParams = new Hashtable();
    /**
     * Gates attribute events, so attributes set before start or after stop notify no listener.
     */
    protected boolean initialized = false;

    public JRunServletContext(WebApplication webapp)
    {
        this.webapp = webapp;
        // Init params
        loadInitParams();
    }

    public void start()
    {
        loadInitParams();
        initialized = true;
        fireContextInitializedEvent();
    }

    public WebApplication getWebApplication()
    {
        return webapp;
    }

    /**
     * Builds a fresh table each time, so parameters dropped from the metadata disappear on reload.
     * Entries with a null name are skipped, and a null value is stored as an empty string.
     */
    protected void loadInitParams()
    {
        initParams = new Hashtable();

        Iterator i = webapp.getWebAppMetaData().getContextParams();
        while (i.hasNext()) {
            ContextParamMetaData c = (ContextParamMetaData)i.next();
            String paramName = c.getParamName();
            String paramValue = c.getParamValue();
            if (paramName != null) {
                initParams.put(paramName, paramValue == null ? "" : paramValue);
            }
        }
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames()
    {
        return attributes.keys();
    }

    public ServletContext getContext(String uripath)
    {
        ServletContext context = null;
        // Returns null when the server finds no web application for the URI path.
        WebApplication app = webapp.getServer().findWebApplication(uripath);
        if (app != null) {
            context = app.getServletContext();
        }
        return context;
    }

    public String getInitParameter(String name)
    {
        return (String)initParams.get(name);
    }

    public Enumeration getInitParameterNames()
    {
        return initParams.keys();
    }

    /**
     * Together with getMinorVersion, this reports servlet API version 2.3.
     */
    public int getMajorVersion()
    {
        return 2;
    }

    public String getMimeType(String file)
    {
        return webapp.getMimeType(file);
    }

    public int getMinorVersion()
    {
        return 3;
    }

    public RequestDispatcher getNamedDispatcher(String name)
    {
        return webapp.getNamedDispatcher(name);
    }

    /**
     * Resolution goes in three stages. A resource of the web app is tried first. Next come the
     * virtual path mappings. Last is the current connection, falling back to the app root. For
     * example, "a.gif" first becomes "/a.gif". Whatever is found has its slashes turned into the
     * platform separator.
     */
    public String getRealPath(String path)
    {
        if (path == null)
            return null;

        path = FileUtils.normalizeSeparator(path);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // try to get the file from the web app
        String s = null;
        Resource r = null;
        try {
            // A lookup failure is treated like an unmapped path, moving on to the virtual
            // mappings.
            r = webapp.getResource(path);
        }
        catch (Exception ex) { }
        if (r != null) {
            s = r.getRealPath();
        }

        // path was not mapped in web app, so try virtual-path-mappings
        else {
            JRunWebAppMetaData jrunWebAppMetaData =
                (JRunWebAppMetaData)webapp.getWebAppMetaData().getJRunMetaData();
            String newPath = FileUtils.getVirtualPath(
                jrunWebAppMetaData.getVirtualPathMappings(), path);
            // getVirtualPath returning the input unchanged is the signal that no mapping matched.
            if (path.equals(newPath)) {
                //the paths are unchanged, so we've not a virtual path
                ServletConnection conn = ServletConnection.getCurrent();
                try {
                    s = conn.getRealPath(path);
                }
                catch (Exception e) {
                    // If the connection cannot resolve the path, the app root's real path plus the
                    // path is used.
                    String root = webapp.getResource("/").getRealPath();
                    s = FileUtils.normalizeSeparator(root + path);
                }
            }
            else {
                s = newPath;
            }
        }
        if (s != null) {
            s = s.replace('/', File.separatorChar);
        }
        return s;
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        return  webapp.getRequestDispatcher(path);
    }

    /**
     * Null is returned both when the resource is missing and when its URL cannot be produced.
     */
    public URL getResource(String path)
    {
        URL url = null;
        Resource r = webapp.getResource(path);
        if (r != null) {
            try {
                url = r.getURL();
            }
            catch (Exception ex) { }
        }
        return url;
    }
            
    public InputStream getResourceAsStream(String path)
    {
        InputStream in = null;
        try {
            in = webapp.getResourceAsStream(path);
        }
        catch (Exception ex) { }
        return in;
    }

    public String getServerInfo() {
        return RB.getString(JRun.class, "jrun.name") + "/" +
            RB.getString(JRun.class, "jrun.version");
    }


    /**
     * @deprecated
     */
    public Servlet getServlet(String name)
    {
        // Deprecated method
        return null;
    }

    /**
     * @deprecated
     */
    public Enumeration getServletNames()
    {
        // Deprecated method
        return new ObjectArrayEnumeration();
    }

    /**
     * @deprecated
     */
    public Enumeration getServlets()
    {
        // Deprecated method
        return new ObjectArrayEnumeration();
    }

    /**
     * @deprecated
     */
    public void log(Exception ex, String msg)
    {
        log(msg, ex);
    }

    public void log(String msg) {
        log(msg, null);
    }

    /**
     * Messages reach the web app's logger only when its user level is enabled; otherwise they are
     * dropped.
     */
    public void log(String msg, Throwable t)
    {
        if (webapp.getLogger().isUserEnabled()) {
            webapp.getLogger().logUser(msg, t);
        }
    }

    public void removeAttribute(String name)
    {
        Object old = attributes.remove(name);
        if (old != null) {
            fireContextAttributeRemoved(name, old);
        }
    }

    /**
     * A null value removes the attribute, as the servlet API requires. Otherwise, replacing a name
     * fires a replaced event carrying the old value, and a new name fires an added event.
     */
    public void setAttribute(String name, Object o)
    {
        if (o == null) {
            removeAttribute(name);
        }
        else {
            Object old = attributes.put(name, o);
            if (old != null) {
                fireContextAttributeReplaced(name, old);
            }
            else {
                fireContextAttributeAdded(name, o);
            }
        }
    }

    /**
     * Lists the resource's members as full paths. For example, "/WEB-INF" with members web.xml and
     * lib gives "/WEB-INF/web.xml" and "/WEB-INF/lib". Null is returned for a missing resource or
     * one without members.
     */
    public Set getResourcePaths(String path)
    {
        Set set = null;
        Resource r = webapp.getResource(path);
        if (r != null) {
            List l = (List)r.getCollectionMembers();
            if (l != null) {
                if (path.charAt(path.length() - 1) != '/') {
                    path = path + '/';
                }
                set = new HashSet();
                for (Iterator iterator = l.iterator(); iterator.hasNext(); ) {
                    set.add(path + iterator.next());
                }
            }
        }
        return set;
    }

    public void stop()
    {
        // Remove attributes
        Enumeration myEnum = getAttributeNames();
        // Removal happens while initialized is still true, so attribute listeners are told of each
        // removed attribute before the context-destroyed event.
        while (myEnum.hasMoreElements()) {
            String name = (String)myEnum.nextElement();
            removeAttribute(name);
        }

        fireContextDestroyedEvent();
        initialized = false;
    }

    // ServletContext.getServletContextName()
    public String getServletContextName()
    {
        return webapp.getWebAppMetaData().getDisplayName();
    }

    // EventListeners
    protected void fireContextInitializedEvent() {
        Vector contextListeners = webapp.getServletContextListeners();
        if (contextListeners != null) {
            ServletContextEvent event = new ServletContextEvent(this);
            for (int i = 0; i < contextListeners.size(); i++) {
                ServletContextListener l = (ServletContextListener)
                    contextListeners.elementAt(i);
                l.contextInitialized(event);
            }
        }
    }

    protected void fireContextDestroyedEvent() {
        Vector contextListeners = webapp.getServletContextListeners();
        if (contextListeners != null) {
            ServletContextEvent event = new ServletContextEvent(this);
            // Listeners are told in reverse registration order, the opposite of
            // fireContextInitializedEvent.
            for (int i = contextListeners.size() - 1; i >= 0; i--) {
                ServletContextListener l = (ServletContextListener)
                    contextListeners.elementAt(i);
                l.contextDestroyed(event);
            }
        }
    }

    protected void fireContextAttributeAdded(String name, Object value) {
        if (initialized) {
            Vector contextAttributeListeners =
	      webapp.getServletContextAttributeListeners();
            if (contextAttributeListeners != null) {
                ServletContextAttributeEvent event =
	      new ServletContextAttributeEvent(this, name, value);
                for (int i = 0; i < contextAttributeListeners.size(); i++) {
                    ServletContextAttributeListener l = (ServletContextAttributeListener)
		      contextAttributeListeners.elementAt(i);
                    l.attributeAdded(event);
                }
            }
        }
    }

    protected void fireContextAttributeRemoved(String name, Object oldValue) {
        if (initialized) {
            Vector contextAttributeListeners =
	      webapp.getServletContextAttributeListeners();
            if (contextAttributeListeners != null) {
                ServletContextAttributeEvent event =
	      new ServletContextAttributeEvent(this, name, oldValue);
                for (int i = 0; i < contextAttributeListeners.size(); i++) {
                    ServletContextAttributeListener l = (ServletContextAttributeListener)
		      contextAttributeListeners.elementAt(i);
                    l.attributeRemoved(event);
                }
            }
        }
    }

    protected void fireContextAttributeReplaced(String name, Object value) {
        if (initialized) {
            Vector contextAttributeListeners =
	      webapp.getServletContextAttributeListeners();
            if (contextAttributeListeners != null) {
                ServletContextAttributeEvent event =
	      new ServletContextAttributeEvent(this, name, value);
                for (int i = 0; i < contextAttributeListeners.size(); i++) {
                    ServletContextAttributeListener l = (ServletContextAttributeListener)contextAttributeListeners.elementAt(i);
                    l.attributeReplaced(event);
                }
            }
        }
    }
}
