package jrun.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

import jrun.j2ee.J2EEModule;
import jrun.naming.JndiSecurityHelper;
import jrun.servlet.jrpp.ProxyEndpoint;
import jrun.servlet.metadata.InitParamMetaData;
import jrun.servlet.metadata.ListenerMetaData;
import jrun.servlet.metadata.ServletMappingMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.PersistenceConfigMetaData;
import jrun.servlet.metadata.jrunweb.ReplicationConfigMetaData;
import jrun.servlet.metadata.jrunweb.SessionConfigMetaData;
import jrun.servlet.metadata.jrunweb.VirtualMappingMetaData;
import jrun.servlet.security.WebAppSecurity;
import jrun.servlet.security.WebAppSecurityService;
import jrun.servlet.session.Session;
import jrun.servlet.session.SessionService;

import solberel.kernel.ServiceException;
import solberel.logger.Logger;
import solberel.resource.Resource;
import solberel.resource.ResourceManager;
import solberel.resource.ResourceURLClassLoader;
import solberel.util.CompositeClassLoader;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.DynamicClassLoader;
import solberel.util.EncContextUtil;
import solberel.util.FileUtils;
import solberel.util.GeneralizedURLDecoder;
import solberel.util.JRunURLClassLoader;
import solberel.util.JarUtils;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.xml.MetaDataException;
import solberel.xml.PersistenceContext;

/**
 * Implementation of the WebApplication interface.
 *
 * This class is constructed with the metadata of a web module.
 *
 * The rest of the class is devoted to routines for storing parsed
 * elements and then returning them via the API calls of the
 * WebApplication interface.
 */
public final class WebApplicationService extends J2EEModule implements WebApplication
{
    private String root;				// web application root directory
    private String webAppName;		// web application name
    private String contextPath;		// url to the servlet root in the app server
    private String wholeContextPath;	// context path including any host prefix
    private String tempDir; // temp directory for this webapp
    
    private ConcurrentHashMap servlets = new ConcurrentHashMap();
    protected ResourceManager resourceManager;	// resource manager for the application
    protected ServletEngine servletEngine;		// servlet engine for the application
    protected Session sessionService;
    protected WebAppSecurity appSecurity;
    private SortedSet servletMappings = new TreeSet(new ServletMappingComparator());
    private JRunServletContext servletContext;
    
    private JRunWebAppMetaData jrunWebAppMetaData;
    
    private String uriCharacterEncoding = null;
    
    private Vector contextListeners;
    private Vector contextAttributeListeners;
    private Vector sessionListeners;
    private Vector sessionAttributeListeners;
    
    private FilterManager filterManager;
    
    ///////////////////////////////////////////////////////////////////////////
    // Dynamic reloading code
    ///////////////////////////////////////////////////////////////////////////
    private DynamicClassLoader dynClassLoader;	// classloader used to interrogate class state for dynamic reloading
    private ClassLoader parentClassLoader; // parent class loader, used to create dynamic class loaders
    private HashMap locks = new HashMap();
    
    private long servletCheckInterval = 1500; // minimum interval for checking for updated version of servlet
    
    ///////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////
    public WebApplicationService(WebAppMetaData webAppMetaData)
    {
        setJ2EEMetaData(webAppMetaData);
        parentClassLoader = Thread.currentThread().getContextClassLoader();
    }
    
    public void init() throws Exception
    {
        updateStatus(1);
        super.init();
        jrunWebAppMetaData = (JRunWebAppMetaData)getWebAppMetaData().getJRunMetaData();
        uriCharacterEncoding = jrunWebAppMetaData.getUriCharacterEncoding();
        jrunWebAppMetaData.substituteVariables(getServerProperties());
        // Create the WebAppSecurity and SessionService MBeans and add
        // them as child services of this web application.
        appSecurity = new WebAppSecurityService();
        appSecurity.setParentService(this);
        addService(appSecurity,
                new ObjectName("ServletEngineService." + getName() + ":service=WebAppSecurityService"));
        
        sessionService = new SessionService();
        sessionService.setParentService(this);
        addService(sessionService,
                new ObjectName("ServletEngineService." + getName() + ":service=SessionService"));
        
        // Virtual mappings are handed to the resource manager before the servlet context and class
        // loader are created, since both look up resources through it.
        resourceManager = getResourceManager(getWebAppRoot());
        Map vmap = jrunWebAppMetaData.getVirtualPathMappings();
        if (vmap != null)
        {
            Iterator iterator = vmap.keySet().iterator();
            while (iterator.hasNext())
            {
                String virtualDir = (String)iterator.next();
                String systemPath = (String)vmap.get(virtualDir);
                if (getLogger().isDebugEnabled())
                    getLogger().logDebug(RB.getString(this, "WebApplicationService.VirtualMapping", virtualDir, systemPath));
            }
        }
        resourceManager.setVirtualMappings(vmap);
        // servlet context is needed before the class loader is created below.
        getServletContext();
        // create the class loader
        createClassLoader();
    }
    
    public void start() throws Exception
    {
        updateStatus(2);
        if (getWebAppName() == null)
            throw new ServiceException(RB.getString(this, "WebApplicationService.NoName"));
        if (getWebAppRoot() == null)
            throw new ServiceException(RB.getString(this, "WebApplicationService.NoRoot"));
        if (getContextPath() == null)
            throw new ServiceException(RB.getString(this, "WebApplicationService.NoPath"));
        // Locate ServletEngineService
        ObjectInstance server = findObjectInstance("ServletEngineService", true);
        servletEngine = (ServletEngine) invokeMethod(server.getObjectName(), "getServletEngine", null, null);
        
        ////////////////////////////////////////////////////////////
        // Load up servlet-mapping elements
        ////////////////////////////////////////////////////////////
        getServletContext();
        // Mappings must be installed before listeners and filters start, since they may dispatch
        // requests.
        addWebXmlServletMappings();
        ////////////////////////////////////////////////////////////
        // Load up listeners
        ////////////////////////////////////////////////////////////
        initListeners();
        
        appSecurity.init();
        appSecurity.start();
        
        this.filterManager = FilterManager.create( servletContext, getWebAppMetaData(), appSecurity, getLogger(), getClassLoader() );
        
        super.start();
        String appDisplayName = getWebAppMetaData().getDisplayName();
        String appDescription = getWebAppMetaData().getDescription();
        if (appDisplayName != null)
        {
            String desc = "";
            if (appDescription != null)
                desc = "- " + appDescription;
            if (getLogger().isDebugEnabled())
                getLogger().logDebug(RB.getString(this, "WebApplicationService.StartingWebApp", getWebAppName(), appDisplayName, desc));
        }
        
        boolean reload = getReload().booleanValue();
        if (reload)
        {
            Logger logger = getLogger();
            if (logger.isWarningEnabled())
                logger.logWarning(RB.getString(this, "WebApplicationService.WarnReload", webAppName));
        }
        
        boolean compile = getCompile().booleanValue();
        if (compile)
        {
            Logger logger = getLogger();
            if (logger.isWarningEnabled())
                logger.logWarning(RB.getString(this, "WebApplicationService.WarnCompile", webAppName));
        }
    }
    
    public void postStart() throws Exception
    {
        // preload servlets with the web app's class loader as context class loader
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            // Servlet init and ENC setup run with the web app's loader as the context class loader
            // so classes looked up through the thread resolve from WEB-INF; the original loader is
            // restored even on failure.
            Thread.currentThread().setContextClassLoader(getClassLoader());
            initializeENC();
            WebAppMapping mapping = new WebAppMapping();
            mapping.setPath(getWholeContextPath());
            mapping.setTarget(getWebAppName());
            mapping.setWebApplication(this);
            servletContext.start();
            preloadServlets();
            // Initialize and start session service
            sessionService.init();
            sessionService.start();
            sessionService.setClassLoader(getClassLoader());
            // The application is registered with the engine only after preload and the session
            // service start, so no request is routed here before those are ready.
            servletEngine.setWebAppMapping(mapping);
            updateStatus(3);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }
    
    public void stop() throws Exception
    {
        // Stop only acts from status 3, reached at the end of postStart, so stopping twice or
        // before a full start does nothing.
        if (getStatus() == 3)
        {
            updateStatus(4);
            // Call destroy on each servlet
            Enumeration myEnum = servlets.elements();
            while (myEnum.hasMoreElements())
            {
                Servlet s = ((ServletHolder) myEnum.nextElement()).servlet;
                try
                {
                    // A failing destroy is logged and the loop goes on, so one faulty servlet
                    // cannot keep the others from being destroyed.
                    s.destroy();
                }
                catch (Exception ex)
                {
                    getLogger().logError(ex);
                }
            }
            // destroy the filter manager
            if (filterManager != null)
            {
                filterManager.destroy();
                filterManager = null;
            }
            sessionService.stop();
            appSecurity.stop();
            super.stop();
            if (servletContext != null)
            {
                servletContext.stop();
                servletContext = null;
            }
            // Get rid of listeners
            destroyListeners();
            updateStatus(5);
        }
    }
    
    public void destroy() throws Exception
    {
        super.destroy();
        getLogger().logInfo(RB.getString(this, "WebApplicationService.RemovingService", getName()));
        // Unregister MBeans corresponding with this Service
        removeService(sessionService);
        removeService(appSecurity);
        sessionService.destroy();
        appSecurity.destroy();
        // tell servlet engine to remove this service too!
        ObjectInstance objectInstance = findObjectInstance("ServletEngineService", true);
        // The engine drops its own reference to this module; only then is the status set to 0.
        Object[] params = { this };
        String[] types = { "solberel.kernel.ServiceMBean" };
        invokeMethod(objectInstance.getObjectName(), "removeService", params, types);
        // After disconnected from ServletEngine, this service is cleared.
        this.updateStatus(0);
    }
    
    public String getDescription()
    {
        return getWebAppMetaData().getDescription();
    }
    
    public void setDisplayName(String displayName)
    {
        getWebAppMetaData().setDisplayName(displayName);
    }
    
    public String getDisplayName()
    {
        String display_name = getWebAppMetaData().getDisplayName();
        if (display_name == null)
            display_name = getName();
        return display_name;
    }
    
    // set the minimum interval that must pass between checking for an updated version of a servlet or
    // classes on disk.  This has no effect if dynamic reloading is not active
    public void setServletCheckInterval(long ms)
    {
        servletCheckInterval = ms;
    }
    
    public long getServletCheckInterval()
    {
        return servletCheckInterval;
    }
    
    public void setWebAppName(String webAppName)
    {
        this.webAppName = webAppName;
    }
    
    public String getWebAppName()
    {
        return webAppName;
    }
    
    void setTempDir(String path)
    {
        this.tempDir = path;
    }
    
    public void setContextPath(String path)
    {
        // "/" becomes the empty root context and a missing leading slash is added, so "app" is
        // stored as "/app".
        if (path.equals("/"))
            path="";
        if (!path.startsWith("/") && !path.equals(""))
        	path = "/"+path;
        contextPath = path;
        wholeContextPath = path;
        JRunWebAppMetaData jrunWebAppMetaData = (JRunWebAppMetaData)getWebAppMetaData().getJRunMetaData();
        jrunWebAppMetaData.setFoundContextRoot(path);
        ServletMapping m = new ServletMapping();
        m.setPath(path);
        String host = m.getHost();
        if (host != null && host.length() > 0)
        {
            // The path parsed by ServletMapping may carry a host prefix; the host length plus 2 is
            // cut off, so with host "h" the path "/h/app" gives contextPath "/app" while
            // wholeContextPath keeps "/h/app".
            contextPath = contextPath.substring(host.length() + 2);
            if (!contextPath.startsWith("/") && !contextPath.equals(""))
            	contextPath = "/"+contextPath;
        }
    }
    
    public String getWholeContextPath()
    {
        return wholeContextPath;
    }
    
    public void setWholeContextPath(String str)
    {
        jrunWebAppMetaData.setContextRoot(str);
    }
    
    public String getContextPath()
    {
        return contextPath;
    }
    
    public void setWebAppRoot(String root)
    {
        this.root = root;
    }
    
    public String getWebAppRoot()
    {
        return root;
    }
    
    public ServletEngine getServer()
    {
        return servletEngine;
    }
    
    public String getUriCharacterEncoding()
    {
        return this.uriCharacterEncoding;
    }
    
    public Boolean getReload()
    {
        Boolean reload = jrunWebAppMetaData.getReload();
        return (reload == null ? Boolean.FALSE : reload);
    }
    
    public void setReload(Boolean reload)
    {
        jrunWebAppMetaData.setReload(reload);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Persistence Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Persists the web.xml to disk
     */
    public void persistWebXML() throws RemoteException
    {
        PersistenceContext persistence = getWebAppMetaData().getPersistenceContext();
        if (persistence != null)
            try
        {
                persistence.persist();
        }
        catch (MetaDataException mde)
        {
            // The root cause message is used so callers see the underlying failure rather than the
            // wrapper.
            throw(new RemoteException(mde.getRootCause().getLocalizedMessage()));
        }
        catch (Exception e)
        {
            throw(new RemoteException(e.getLocalizedMessage()));
        }
        else
            throw(new RemoteException(RB.getString(this, "WebApplicationService.CouldNotPersistWebXML")));
    }
    
    /**
     * Persists the jrun-web.xml metadata
     */
    public void persistJRunWebXML() throws RemoteException
    {
        PersistenceContext persistence = jrunWebAppMetaData.getPersistenceContext();
        if (persistence != null)
            try
        {
                persistence.persist();
        }
        catch (MetaDataException mde)
        {
            throw(new RemoteException(mde.getRootCause().getLocalizedMessage()));
        }
        catch (Exception e)
        {
            throw(new RemoteException(e.getLocalizedMessage()));
        }
        else
            throw(new RemoteException(RB.getString(this, "WebApplicationService.CouldNotPersistJRunWebXML")));
    }
    
    public Boolean getCompile()
    {
        Boolean compile = jrunWebAppMetaData.getCompile();
        return (compile == null ? Boolean.FALSE : compile);
    }
    
    public void setCompile(Boolean compile)
    {
        jrunWebAppMetaData.setCompile(compile);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Session Persistence Management Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns <code>true</code> if session persistence is enabled
     *
     * @return <code>true</code> if session persistence is enabled
     */
    public Boolean getSessionPersistence()
    {
        // Session persistence counts as on unless a persistence config exists and says otherwise,
        // while replication below counts as off by default.
        Boolean persistence = Boolean.TRUE;
        
        PersistenceConfigMetaData persistenceConfig = SessionConfigMetaData.getPersistenceConfig(jrunWebAppMetaData, false);
        if (persistenceConfig != null)
        {
            persistence = persistenceConfig.getActive();
        }
        return persistence;
    }
    
    /**
     * Sets whether or not session persistence is enabled
     *
     * @param persistence <code>true</code> if session persistence is enabled
     */
    public void setSessionPersistence(Boolean persistence)
    {
        PersistenceConfigMetaData persistenceConfig = SessionConfigMetaData.getPersistenceConfig(jrunWebAppMetaData, true);
        persistenceConfig.setActive(persistence);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Session Replication Management Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns <code>true</code> if session replication is enabled
     *
     * @return <code>true</code> if session replication is enabled
     */
    public Boolean getSessionReplication()
    {
        Boolean replicate = Boolean.FALSE;
        
        ReplicationConfigMetaData replicationConfig = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData, false);
        if (replicationConfig != null)
        {
            replicate = replicationConfig.getActive();
        }
        return replicate;
    }
    
    /**
     * Sets whether or not session replication is enabled
     *
     * @param replicate <code>true</code> if session replication is enabled
     */
    public void setSessionReplication(Boolean replicate)
    {
        ReplicationConfigMetaData replicationData = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData, true);
        replicationData.setActive(replicate);
    }
    
    /**
     * Returns the list of buddies used for session replication
     *
     * @return a list of buddies
     */
    public List getSessionReplicationBuddies()
    {
        List buddies = null;
        
        ReplicationConfigMetaData replicationConfig = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData, false);
        if (replicationConfig != null)
        {
            buddies = replicationConfig.getBuddyNames();
        }
        // Always returns a list, empty when no replication config or buddy names exist.
        if (buddies == null)
        {
            buddies = new ArrayList();
        }
        return buddies;
    }
    
    /**
     * Sets a list of buddies for session replication
     *
     * @param l The list of buddies to use for session replication.
     */
    public void setSessionReplicationBuddies(List l)
    {
        ReplicationConfigMetaData replicationData = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData, true);
        replicationData.setBuddyNames(l);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // File Servlet Management Methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * returns the local file system Path the document root for this web application
     * If no virtual mapping is found for "/" a null value is returned
     */
    public String getDocumentRoot()
    {
        VirtualMappingMetaData mapping = jrunWebAppMetaData.getVirtualMapping("/");
        return (mapping == null ? null : mapping.getSystemPath());
    }
    
    /**
     * Replaces the virtual mapping for "/" with the given system path
     */
    public void setDocumentRoot(String documentRoot)
    {
        jrunWebAppMetaData.removeVirtualMapping("/");
        VirtualMappingMetaData vm = new VirtualMappingMetaData();
        vm.setResourcePath("/");
        vm.setSystemPath(documentRoot);
        jrunWebAppMetaData.addVirtualMapping(vm);
    }
    
    /**
     * Sets whether directory browsing is enabled
     *
     * @param directoryBrowsing <code>true</code> if directory
     * browsing is enabled
     */
    public void setDirectoryBrowsing(Boolean directoryBrowsing)
    {
        // A null value leaves the existing FileServlet unchanged.
        if (directoryBrowsing == null)
            return;
        String dirBrowse = directoryBrowsing.toString();
        createFileServlet(dirBrowse);
    }
    
    private void createFileServlet(String dirBrowse)
    {
        // Remove FileServlet and related mappings if they exist
        WebAppMetaData webData = getWebAppMetaData();
        // Removing first keeps one FileServlet entry; re-adding it replaces any earlier init
        // params with only browseDirs.
        webData.removeServlet("FileServlet");
        
        // Add FileServlet meta data
        ServletMetaData servletData = new ServletMetaData();
        servletData.setServletName("FileServlet");
        servletData.setServletClass("jrun.servlet.file.FileServlet");
        servletData.setDescription("This servlet may override a corresponding " +
                "FileServlet in SERVER-INF/default-web.xml." +
                "If removed, the servlet in default-web.xml " +
                "will be used.");
        servletData.addInitParam(new InitParamMetaData("browseDirs", dirBrowse));
        webData.addServlet(servletData);
    }
    
    /*
     * Create Forbidden FileServlet meta data, used when fileServing was disabled.
     */
    private void createForbiddenFileServlet()
    {
        // Remove FileServlet and related mappings if they exist
        WebAppMetaData webData = getWebAppMetaData();
        webData.removeServlet("FileServlet");
        
        // Add FileServlet meta data
        ServletMetaData servletData = new ServletMetaData();
        servletData.setServletName("FileServlet");
        servletData.setServletClass("jrun.servlet.ForbiddenServlet");
        servletData.setDescription("This servlet may override a corresponding " +
                "FileServlet in SERVER-INF/default-web.xml." +
                "If removed, the servlet in default-web.xml " +
                "will be used.");
        webData.addServlet(servletData);
    }
    
    /**
     * Returns <code>true</code> if directory browsing is enabled
     *
     * @return <code>true</code> if directory browsing is enabled
     */
    public Boolean getDirectoryBrowsing()
    {
        Boolean browseDirs = Boolean.FALSE;
        WebAppMetaData webData = getWebAppMetaData();
        ServletMetaData servletData = webData.getServlet("FileServlet");
        if (servletData != null)
        {
            InitParamMetaData initParam = servletData.getInitParam("browseDirs");
            if (initParam != null)
            {
                browseDirs = Boolean.valueOf(initParam.getParamValue());
            }
        }
        return browseDirs;
    }
    
    /**
     * Enables or disables file serving (i.e. static content) for this
     * web application.  This is done by configuring the "FileServlet"
     * servlet.
     *
     * @param enable <code>true</code> to enable file serving;
     * <code>false</code> to disable it.
     */
    public void setFileServing(Boolean enable)
    {
        WebAppMetaData webData = getWebAppMetaData();
        ServletMetaData servletData = webData.getServlet("FileServlet");
        // Enabling keeps an existing FileServlet, even a forbidden one, as it is and only creates
        // a browsing one when none exists.
        if (enable.booleanValue())
        {
            if (servletData == null)
            {
                createFileServlet("true"); // default to browsing
            }
        }
        else
        {
            // Disabling always installs the forbidden servlet, even when no FileServlet was
            // defined, so the one in default-web.xml is not used either.
            createForbiddenFileServlet(); // replace regular fileServlet with an explicitly forbidden one, do it always even if FileServlet non-existent.
        }
    }
    
    /**
     * Returns <code>true</code> if file serving is enabled, else
     * <code>false</code>.
     *
     * @return <code>true</code> if file serving is enabled; else
     * <code>false</code>.
     */
    public Boolean getFileServing()
    {
        WebAppMetaData webData = getWebAppMetaData();
        ServletMetaData servletData = webData.getServlet("FileServlet");
        boolean fileServe = false;
        if (servletData != null)
        {
            // only true when the servlet is the regular file servlet
            fileServe = "jrun.servlet.file.FileServlet".equals(servletData.getServletClass());
        }
        return new Boolean(fileServe);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Miscellaneous business logic
    ///////////////////////////////////////////////////////////////////////////
    
    
    /**
     * Create servlets with load-on-startup and put them into the
     * servlet map
     */
    protected void preloadServlets() throws ServletException
    {
        Set servlets = getWebAppMetaData().getSortedServlets();
        Iterator iterator = servlets.iterator();
        while (iterator.hasNext())
        {
            ServletMetaData servlet = (ServletMetaData) iterator.next();
            // getSortedServlets puts load-on-startup servlets first, so the loop stops at the
            // first servlet without it; a failure to load one servlet is logged and the rest still
            // load.
            if (! servlet.hasLoadOnStartup())
                break;
            String sname = servlet.getServletName();
            // Entries without a servlet class (JSP files) are not preloaded
            if (servlet.getServletClass() != null)
            {
                try
                {
                    // Loading through the same path as requests puts preloaded servlets in the
                    // shared cache, so the first request reuses them.
                    Servlet s = loadServlet(sname, getServletAlias(sname));
                    if (s == null)
                        getLogger().logError(RB.getString(this, "WebApplicationService.ErrorPreloadingServlet", sname));
                }
                catch (UnavailableException ue)
                {
                    getLogger().logError(RB.getString(this, "WebApplicationService.ErrorPreloadingServlet", sname), ue);
                }
                catch (Throwable t)
                {
                    getLogger().logError(RB.getString(this, "WebApplicationService.ErrorPreloadingServlet", sname), t);
                }
            }
        }
    }
    
    /**
     * Install the servlet mappings from the web.xml
     */
    protected void addWebXmlServletMappings()
    {
        WebAppMetaData webMetaData = getWebAppMetaData();
        Iterator mappings = webMetaData.getServletMappings();
        while (mappings.hasNext())
        {
            ServletMappingMetaData smap = (ServletMappingMetaData)mappings.next();
            String servletName = smap.getServletName();
            String className = getServletAlias(servletName);
            ServletMapping mapping = new ServletMapping();
            mapping.setName(servletName);
            mapping.setPath(smap.getURLPattern());
            mapping.setTarget(className);
            mapping.setServlet(isServlet(servletName));
            mapping.setDefault(smap.isDefault());
            setServletMapping(mapping);
        }
    }
    
    public JRunRequestDispatcher getDispatcher(String uri, String queryString)
    {
        uri = uri.replace('\\', '/');
        // The context path length is cut off the front without checking the prefix, so the uri
        // must start with this application's context path.
        String appPath = uri.substring(getContextPath().length());
        JRunRequestDispatcher rd;
        try
        {
            // A remainder without a leading slash, such as the bare context path "/app" for uri
            // "/app", is sent to the redirect servlet rather than resolved.
            if (!appPath.startsWith("/"))
                rd = getServletDispatcher(appPath, RedirectServlet.class);
            else
            {
                String decodedUri = GeneralizedURLDecoder.decode(appPath, uriCharacterEncoding);
                rd = new JRunRequestDispatcher(getContextPath(), appPath, decodedUri, queryString, this, appSecurity, getFilterManager());
                // The legality check runs on the servlet path and the path info worked out from
                // the decoded uri, so an encoded form such as "%57EB-INF" cannot reach protected
                // folders, nor can a mapping such as "/*" that leaves them in the path info.
                if (!pathIsLegal(rd.servletPath) ||
                        (rd.pathInfo != null && !pathIsLegal(rd.servletPath + rd.pathInfo)))
                    rd = getServletDispatcher(appPath, ForbiddenServlet.class);
            }
        }
        catch (IllegalArgumentException iae)
        {
            // Any IllegalArgumentException raised while decoding or building the dispatcher
            // becomes a not-found response instead of an error.
            rd = getServletDispatcher(appPath, NotFoundServlet.class);
        }
        return rd;
    }
    
    /**
     * Returns false for paths inside WEB-INF or META-INF,
     * compared without regard to case.
     */
    protected boolean pathIsLegal(String decodedUri)
    {
        if (decodedUri == null)
            throw new IllegalArgumentException(RB.getString(this, "WebApplicationService.UriNullError"));
        // Examples: "/web-inf", "/META-INF/x" and "/Web-Inf\\a" are rejected, while "/WEB-INFO"
        // and "/META-INFx" pass, because the character after the prefix must be the end, '/' or
        // '\\'.
        if ((decodedUri.regionMatches(true, 0, "/WEB-INF", 0, 8) &&
                ((decodedUri.length() == 8) || // request was "/web-inf" or "/Web-Inf" etc.
                (decodedUri.charAt(8) == '/') || // request was "/web-inf/" or "/Web-Inf/" etc.
                (decodedUri.charAt(8) == '\\'))) || // request was "/web-inf\" etc
                (decodedUri.regionMatches(true, 0, "/META-INF", 0, 9) &&
                ((decodedUri.length() == 9) || // request was "/meta-inf" or "/Meta-Inf" etc.
                (decodedUri.charAt(9) == '/') || // request was "/meta-inf/" or "/Meta-Inf/" etc.
                (decodedUri.charAt(9) == '\\'))))
            return false;
        else
            return true;
    }
    
    /**
     * Get the servlet class name. If the path does not match to a servlet
     * then the path is returned.
     *
     */
    public String getServletAlias(String name)
    {
        String alias = name;
        ServletMetaData servlet = getWebAppMetaData().getServlet(name);
        if (servlet != null)
        {
            alias = servlet.getServletClass();
            // An entry with no servlet class is a JSP file and is served by the JSP servlet; a
            // name with no entry is returned as it stands.
            if (alias == null) // only true for jsp files
                alias = "jrun.jsp.JSPServlet";
        }
        return alias;
    }
    
    /**
     * Return true if servlet name is actually the name of a servlet.  Return
     * false if servlet name is actually a file path.
     *
     */
    protected boolean isServlet(String name)
    {
        boolean isServlet = false;
        ServletMetaData servlet = getWebAppMetaData().getServlet(name);
        if (servlet != null && servlet.getServletClass() != null)
            isServlet = true;
        return isServlet;
    }
    
    
    /**
     * returns the current web application instance
     */
    public WebApplication getWebApplication()
    {
        return this;
    }
    
    /**
     * returns the servlet engine service
     */
    public ServletEngine getServletEngine()
    {
        return servletEngine;
    }
    
    /**
     * return the mime type, first check for override in the web app
     * metadata and then in the servlet engine
     */
    public String getMimeType(String name)
    {
        // A mime mapping in the application, matched by file extension, overrides the engine's
        // mapping.
        String type = getWebAppMetaData().getMimeType(FileUtils.getExtension(name));
        if (type == null)
            type = servletEngine.getMimeType(name);
        return type;
    }
    
    /**
     * Installs the given servlet mapping
     */
    public void setServletMapping(ServletMapping mapping)
    {
        boolean addIt = true;
        String urlPattern = mapping.getPath();
        // Patterns not starting with "/" or "*" get a leading slash, so "foo" and "/foo" are
        // treated as the same mapping.
        if (urlPattern != null && !urlPattern.startsWith("/") && !urlPattern.startsWith("*"))
            mapping.setPath("/" + urlPattern);
        Iterator iterator = servletMappings.iterator();
        while (iterator.hasNext())
        {
            ServletMapping m = (ServletMapping)iterator.next();
            // Mappings are unique by path: a second mapping for an existing path replaces the
            // target, name and flags of the one already in the sorted set instead of adding a
            // duplicate.
            if (m.getPath().equals(mapping.getPath()))
            {
                m.setName(mapping.getName());
                m.setTarget(mapping.getTarget());
                m.setServlet(mapping.isServlet());
                m.setDefault(mapping.isDefault());
                addIt = false;
                break;
            }
        }
        if (addIt)
            servletMappings.add(mapping);
    }
    
    /**
     * Returns the servlet mappings installed
     */
    public Set getServletMappings()
    {
        return servletMappings;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Resource file access methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns a resource using the resource manager
     *
     * @param path location of resource to fetch
     *
     * @return a resource
     */
    public Resource getResource(String path)
    {
        // When the resource manager finds nothing, only a root-context application reached through
        // a ProxyEndpoint connection tries the path the connection maps the request to.
        Resource r = resourceManager.getResource(path);
        
        if (r == null)
        {
            ServletConnection sc = ServletConnection.getCurrent();
            if (sc != null && sc instanceof ProxyEndpoint && this.contextPath.equals(""))
            {
                path = sc.getRealPath(path);
                if (path != null)
                    r = resourceManager.getAbsoluteResource(path);
            }
        }
        
        return r;
    }
    
    /**
     * Returns InputStream for resource using resource manager
     *
     * @param path location of resource to return InputStream for.
     * 
     * @return InputStream for resource; <code>null</code> if
     * resource location <code>path</code> does not exist.
     * 
     * @exception java.io.IOException if an error occurred opening the
     * resource.
     */
    public InputStream getResourceAsStream(String path) throws IOException
    {
        InputStream in = null;
        Resource r = getResource(path);
        if (r != null)
            in = r.getInputStream();
        return in;
    }
    
    
    /**
     * Get a request dispatcher for the specified path.  The path
     * names either a servlet, or a static resource in the web
     * application.
     * 
     * @param path servlet or static resource to return dispatcher for;
     * should begin with a "/" character and specify a path (servlet,
     * or file) relative to the application root
     * 
     * @return a servlet request dispatcher that wraps the returned servlet or
     * static resource, or <code>null</code> if the servlet is not
     * installed in the web application
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return getRequestDispatcher(path, null);
    }
    
    public RequestDispatcher getFilteredDispatcher(String path)
    {
        return getRequestDispatcher(path, filterManager);
    }
    
    private RequestDispatcher getRequestDispatcher(String path, FilterManager manager)
    {
        JRunRequestDispatcher rd = null;
        // Check if absolute pathing is desired
        if (path == null)
            throw new IllegalArgumentException(RB.getString(this, "WebApplicationService.UriNullError"));
        if (path.startsWith("/"))
        {
            rd = new JRunRequestDispatcher(getContextPath(), path, this, appSecurity, manager);
            // A path that resolves to no target yields null, as the interface permits, rather than
            // a dispatcher that would fail later.
            if (rd.getTarget() == null) rd = null;
        }
        else
            throw new IllegalArgumentException(RB.getString(this, "WebApplicationService.UriNoLeadingSlashError"));
        return rd;
    }
    
    /**
     * Get a request dispatcher for the specified servlet name. The servlet name
     * must name an existing servlet in the web application
     * (e.g. specified in the web.xml file).
     * 
     * @param servletName name of servlet to return dispatcher for
     * 
     * @return a dispatcher to the named servlet
     */
    public RequestDispatcher getNamedDispatcher(String servletName)
    {
        // A null name returns null instead of throwing, unlike getRequestDispatcher.
        if (servletName == null)
            return null;
        JRunRequestDispatcher rd = new JRunNamedDispatcher(getContextPath(), servletName, this, appSecurity);
        if (rd.getTarget() == null)
            rd = null;
        return rd;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Servlet invocation code
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns a JRunRequestDispatcher for the given URI and Servlet class
     *
     */
    public JRunRequestDispatcher getServletDispatcher(String uri, Class servletClass)
    {
        return new JRunRequestDispatcher(getContextPath(), uri, servletClass, this, appSecurity);
    }
    
    /**
     * Load a class using the web app's classloader
     *
     * @param name class name to load
     *
     * @return loaded Class object representing class; <code>null</code>
     * if no definition for the class was found
     */
    public Class loadClass(String name)
    {
        // A class that cannot be found returns null; the exception is logged at debug with its
        // trace, or at info without it.
        Class c = null;
        try
        {
            c = getClassLoader().loadClass(name);
        }
        catch (ClassNotFoundException ex)
        {
            Logger logger = getLogger();
            if (logger.isDebugEnabled())
                logger.logDebug(ex.getMessage(), ex);
            else
                logger.logInfo(ex.getMessage());
        }
        return c;
    }
    
    /**
     * returns the installed session service
     */
    public Session getSessionService()
    {
        return sessionService;
    }
    
    /**
     * loads the servlet, or jsp server class, for the given servlet name and caches it.
     *
     * @param servletName name of servlet
     * @param className class of servlet of jsp server if jsp
     *
     * @return Servlet loaded
     */
    public Servlet loadServlet(String servletName, String className) throws IOException, ServletException
    {
        if (servletName == null)
            return null;
        // Make sure that the servletName is well formed
        // Removes any // or .. from the servletName
        servletName = StringUtils.removeDuplicates(servletName, '/');
        servletName = StringUtils.removeDuplicates(servletName, '.');
        // Get the servlet holder from the map of servlets
        ServletHolder holder = (ServletHolder)servlets.get(servletName);
        // We found the servlet holder and its valid, return the servlet
        if (holder != null && holder.isValid())
        {
            return holder.servlet;
        }
        // We didn't find the servlet holder or its not valid so lets load the servlet
        if (className == null)
            return null;
        Servlet servlet = null;
        Object servletLock = null;
        // one lock object per servlet name in this webapp
        synchronized (locks)
        {
            // The lock map is guarded by its own monitor only long enough to find or create the
            // per-name lock, so loading one servlet never blocks loads of differently named
            // servlets.
            servletLock = this.locks.get(servletName);
            if (servletLock == null)
            {
                servletLock = new Object();
                locks.put(servletName, servletLock);
            }
        }
        synchronized (servletLock)
        {
            // Re-read under the per-name lock: another thread may have loaded or reloaded this
            // servlet while this thread waited, and returning its holder avoids a second init.
            holder = (ServletHolder)servlets.get(servletName);
            // Test again, another thread may have loaded it meanwhile
            if (holder != null && holder.isValid())
            {
                // Already loaded and initialized?
                return holder.servlet;
            }
            if (holder != null)
            {
                // We found the servlet holder so get its servlet and class name
                servlet = holder.servlet;
                // An existing holder's recorded class name wins over the argument, so a reload
                // check always reloads the class the servlet was first created from.
                className = holder.servletClassName;
                // Stamping the check time here restarts the validity window even when the class
                // turns out unchanged, so the next requests within servletCheckInterval skip the
                // reload check.
                holder.lastCheckTime = System.currentTimeMillis();
            }
            // Load our servlet class
            Class servletClass = loadClass(className);
            // A reload is needed when nothing is cached yet or the class loader now returns a
            // different Class object, which happens after the dynamic loader picks up a changed
            // class file.
            boolean newClass =
                    (servlet == null || (servletClass != servlet.getClass()));
            // If we have a JRunServletPool that makes the servlet class unreachable, fix it here
            if (newClass && servlet != null && servlet instanceof JRunServletPool)
            {
                // A SingleThreadModel servlet is cached wrapped in a pool whose own class never
                // matches, so the comparison must use the wrapped servlet's class or every check
                // would recreate the pool.
                newClass = (servletClass != ((JRunServletPool)servlet).getServlet().getClass());
            }
            // If loadClass returned null the cached servlet, or null when none exists, is returned
            // unchanged and nothing is put in the map.
            if (newClass && servletClass != null) // servletClass is null when the class could not be loaded
            {
                try
                {
                    // Create a new servlet instance
                    servlet = (Servlet) servletClass.newInstance();
                    if (servlet instanceof SingleThreadModel)
                    {
                        // SingleThreadModel servlets are served from a pool built with 10 as its
                        // first argument, so concurrent requests are not sent through one
                        // instance.
                        servlet = new JRunServletPool(10, servlet, servletClass);
                    }
                }
                catch (Exception ie)
                {
                    throw new ServletException(servletName, ie);
                }
                // Create the servlet config
                ServletConfig config = new JRunServletConfig(this, servletName);
                // Init the servlet
                servlet.init(config);
                // The holder is stored only after init returns; if init throws, the map keeps the
                // previous holder and the next request tries again.
                holder = new ServletHolder();
                holder.servlet = servlet;
                holder.servletClassName = className;
                holder.lastCheckTime = System.currentTimeMillis();
                this.servlets.put(servletName, holder);
                if (servlet instanceof WebAppServlet)
                    ((WebAppServlet) servlet).setWebApplication(this);
            }
            return servlet;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Class management code
    ///////////////////////////////////////////////////////////////////////////
    /**
     * creates the class loader for this web application
     */
    protected void createClassLoader()
    {
        ArrayList list = new ArrayList();
        File root = new File(getWebAppRoot());
        try
        {
            URL[] classpathURLs = JarUtils.getClasspathURLs(root.toURL(), getLogger());
            if (classpathURLs != null)
            {
                for (int i=0; i<classpathURLs.length; i++)
                    list.add(classpathURLs[i]);
            }
        }
        catch (MalformedURLException mfe)
        {
            getLogger().logError(mfe);
        }
        // Add the classes folder before the jars in WEB-INF/lib.
        URL url = servletContext.getResource("/WEB-INF/classes/");
        if (url != null)
            list.add(url);
        Set s = servletContext.getResourcePaths("/WEB-INF/lib/");
        if (s != null)
        {
            Iterator iterator = s.iterator();
            while (iterator.hasNext())
            {
                String name = (String) iterator.next();
                // Only .jar and .zip entries in WEB-INF/lib are added; other files there are
                // ignored.
                if (name.endsWith(".jar") || name.endsWith(".zip"))
                {
                    url = servletContext.getResource(name);
                    if (url != null)
                        list.add(url);
                }
            }
        }
        // Set in the constructor from the creating thread; falls back to the current context
        // loader if that was null.
        if (this.parentClassLoader == null)
            this.parentClassLoader = Thread.currentThread().getContextClassLoader();
        URL[] urls = new URL[list.size()];
        // A copy is used so the sorted set order is not disturbed by editing the key field of an
        // element in place.
        urls = (URL[]) list.toArray(urls);
        // Without reload a plain resource loader is used; with reload the dynamic loader is used,
        // which is also what turns on servlet validity checks in ServletHolder.
        if (!getReload().booleanValue())
        {
            // there is no reloading
            ResourceURLClassLoader resourceClassLoader = new ResourceURLClassLoader(urls, this.parentClassLoader);
            this.setClassLoader(resourceClassLoader);
        }
        else
        {
            // reloading is engaged
            boolean systemFirst = (jrunWebAppMetaData.getLoadSystemClassesFirst() == null ? true : jrunWebAppMetaData.getLoadSystemClassesFirst().booleanValue());
            dynClassLoader = new DynamicClassLoader(urls, this.parentClassLoader, getCompile().booleanValue(), systemFirst, getCompiler());
            this.setClassLoader(dynClassLoader);
        }
        // When system classes are not loaded first (the default is to load them first),
        // the web app class loader is searched before its parent loaders.
        JRunURLClassLoader[] loadFrom = null;
        Boolean loadSystemFirst = jrunWebAppMetaData.getLoadSystemClassesFirst();
        // Only an explicit false changes the search order; the web app loader is put first,
        // followed by the composite and child loaders when the parent is one of those.
        if (loadSystemFirst != null && !loadSystemFirst.booleanValue())
        {
            // loadSystemClassesFirst = false
            if (this.parentClassLoader instanceof CompositeClassLoaderChild)
            {
                // Child classloader
                loadFrom = new JRunURLClassLoader[]{
                    (JRunURLClassLoader) getClassLoader(),
                    ((CompositeClassLoaderChild)this.parentClassLoader).getCompositeClassLoader(),
                    (JRunURLClassLoader) this.parentClassLoader
                };
            }
            else if (this.parentClassLoader instanceof CompositeClassLoader)
            {
                // Composite classloader, the parent
                loadFrom = new JRunURLClassLoader[]{
                    (JRunURLClassLoader) getClassLoader(),
                    (JRunURLClassLoader) this.parentClassLoader
                };
            }
            else
            {
                // Any other parent classloader
                loadFrom = new JRunURLClassLoader[]{
                    (JRunURLClassLoader) getClassLoader()
                };
            }
            ((JRunURLClassLoader) getClassLoader()).setLoadFrom(loadFrom);
        }
    }
    
    /**
     * Returns the classloader used for this webapp
     *
     */
    public ClassLoader getWebappClassLoader()
    {
        return getClassLoader();
    }
    
    /**
     * Returns the URL of the given resource if found
     * otherwise returns null
     *
     */
    protected URL getURL(Resource r)
    {
        URL url = null;
        if (r != null)
        {
            try
            {
                url = r.getURL();
            }
            catch (Exception ex)
            {
            }
        }
        return url;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Context management code
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Return the servlet context object for this web application
     *
     * returns ServletContext
     */
    public ServletContext getServletContext()
    {
        // Checked twice, with the second check under the lock, so concurrent callers create only
        // one context and one temp dir attribute; init calls this before createClassLoader, which
        // reads resources through the context.
        if (servletContext == null)
        {
            synchronized (this)
            {
                if (servletContext == null)
                {
                    servletContext = new JRunServletContext(this);
                    // tempDir must be set before the first call, because File rejects a null path.
                    File d = new File(tempDir);
                    d.mkdirs(); // make the temp dir for the job.
                    servletContext.setAttribute("javax.servlet.context.tempdir", d);
                }
            }
        }
        return servletContext;
    }
    
    /**
     * initializes all the listeners in the application
     */
    protected void initListeners() throws ServletException
    {
        // map listeners by class name
        Iterator iterator = getWebAppMetaData().getListeners();
        while (iterator.hasNext())
        {
            ListenerMetaData listener = (ListenerMetaData) iterator.next();
            addListener(listener.getListenerClass());
        }
    }
    
    /**
     * Load named listener and add to app
     */
    public void addListener(String listenerName)
    {
        // log a message when add fails rather than throwing
        Logger logger = getLogger();
        try
        {
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "WebApplicationService.LoadingListener", listenerName));
            // make sure it is a valid and defined class
            Class cls = loadClass(listenerName);
            if (cls == null)
            {
                logger.logError(RB.getString(this, "WebApplicationService.ListenerNotFound", listenerName));
                return;
            }
            // instantiate the class and add the listener
            Object o = cls.newInstance();
            addListener(o, listenerName, logger);
        }
        catch (Exception ex)
        {
            logger.logError(RB.getString(this, "WebApplicationService.ListenerNotLoaded", listenerName), ex);
        }
    }
    
    /**
     * Add the given listener object to the app
     */
    public void addListener(Object o)
    {
        // The listener name logged is the class's toString, such as "class com.x.L".
        addListener(o, o.getClass().toString(), getLogger());
    }
    
    private void addListener(Object o, String listenerName, Logger logger)
    {
        // A listener may implement several interfaces and is added to every matching list; one
        // implementing none is only warned about and not kept.
        boolean implementsNone = true;
        if (o instanceof ServletContextListener)
        {
            if (contextListeners == null)
                contextListeners = new Vector();
            contextListeners.addElement(o);
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "WebApplicationService.UsingListener", listenerName, ServletContextListener.class.getName()));
            implementsNone = false;
        }
        if (o instanceof ServletContextAttributeListener)
        {
            if (contextAttributeListeners == null)
                contextAttributeListeners = new Vector();
            contextAttributeListeners.addElement(o);
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "WebApplicationService.UsingListener", listenerName, ServletContextAttributeListener.class.getName()));
            implementsNone = false;
        }
        if (o instanceof HttpSessionListener)
        {
            if (sessionListeners == null)
                sessionListeners = new Vector();
            sessionListeners.addElement(o);
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "WebApplicationService.UsingListener", listenerName, HttpSessionListener.class.getName()));
            implementsNone = false;
        }
        if (o instanceof HttpSessionAttributeListener)
        {
            if (sessionAttributeListeners == null)
                sessionAttributeListeners = new Vector();
            sessionAttributeListeners.addElement(o);
            if (logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "WebApplicationService.UsingListener", listenerName, HttpSessionAttributeListener.class.getName()));
            implementsNone = false;
        }
        if (implementsNone)
            logger.logWarning(RB.getString(this, "WebApplicationService.ListenerImplementsNone", listenerName));
    }
    
    /**
     * destroys all listeners in the application
     */
    protected void destroyListeners() throws ServletException
    {
        // The lists are dropped without calling listener methods; getters return null after stop
        // or when no listener of that type was added.
        contextListeners = null;
        contextAttributeListeners = null;
        sessionListeners = null;
        sessionAttributeListeners = null;
    }
    
    public Vector getServletContextListeners()
    {
        return contextListeners;
    }
    
    public Vector getServletContextAttributeListeners()
    {
        return contextAttributeListeners;
    }
    
    public Vector getHttpSessionListeners()
    {
        return sessionListeners;
    }
    
    public Vector getHttpSessionAttributeListeners()
    {
        return sessionAttributeListeners;
    }
    
    public FilterManager getFilterManager()
    {
        return filterManager;
    }
    
    /**
     * Get the web module's metadata
     *
     * @return web module's metadata
     */
    public WebAppMetaData getWebAppMetaData()
    {
        return (WebAppMetaData) getJ2EEMetaData();
    }
    
    ////////////////////////////////////////////////////////////
    // Helper methods
    ////////////////////////////////////////////////////////////
    /**
     * Initialize the Server ENC. Add to this method to initialize
     * new sections of the ENC.
     */
    private void initializeENC() throws Exception
    {
        Context context = JndiSecurityHelper.getInitialContext(null);
        WebAppMetaData webAppMetaData = getWebAppMetaData();
        // EJB Local References
        resolveEJBLinks(webAppMetaData.getEJBLocalRefs());
        // EJB References
        resolveEJBLinks(webAppMetaData.getEJBRefs());
        // Initialize the server ENC
        EncContextUtil.initializeServerENC(context, webAppMetaData, getLogger());
    }
    
    /**
     * Implements equals() functionality. Two instances of the same WebApplicationService
     * type are equal if their whole context path and web app root are the same.
     */
    public boolean equals(Object obj)
    {
        boolean equal = false;
        if (obj instanceof WebApplicationService)
        {
            WebApplicationService webApp = (WebApplicationService)obj;
            // Both objects must have a whole context path and a root set, or equals throws
            // NullPointerException.
            equal = webApp.getWholeContextPath().equals(getWholeContextPath()) && webApp.getWebAppRoot().equals(getWebAppRoot());
        }
        return equal;
    }
    
    // container for servlet classes
    /**
     * Holds information about a servlet and its
     * class.  Used to populate the servlets map.
     */
    class ServletHolder
    {
        Servlet servlet;
        String servletClassName;
        long lastCheckTime;  // last time the classfile validity was checked in terms of epoch ms
        /**
         * must also be able to report if this class should be reloaded
         */
        public boolean isValid()
        {
            if (servlet == null)
                return false;
            // A negative interval or a non-reloading class loader disables the time check, so a
            // cached servlet stays valid for the life of the application.
            if (servletCheckInterval < 0 || dynClassLoader == null)
            {
                // don't bother checking re-validity
                return true;
            }
            // Example: with the default 1500 ms interval, a holder checked at t=10000 counts as
            // valid until t=11500; from then on isValid is false and loadServlet recompares
            // classes.
            if ((System.currentTimeMillis() - lastCheckTime) < servletCheckInterval)
            {
                // assume validity during this window as well, saves us a filesystem round trip
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    public String getCompiler()
    {
        return jrunWebAppMetaData.getCompiler();
    }
}
