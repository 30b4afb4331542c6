package jrun.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import jrun.servlet.metadata.ServletMappingMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.PersistenceConfigMetaData;
import jrun.servlet.metadata.jrunweb.SessionConfigMetaData;
import jrun.servlet.security.ServletUsers;
import jrun.servlet.security.ServletUsersService;
import jrun.servlet.session.ReplicationIdService;
import jrun.servlet.session.SessionIdGenerator;
import jrun.servlet.session.SessionIdGeneratorService;
import jrun.servlet.session.SessionReplicationService;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.ServiceMBean;
import solberel.resource.Resource;
import solberel.resource.ResourceManager;
import solberel.util.Cache;
import solberel.util.FileUtils;
import solberel.util.RB;

/**
 * Servlet engine partition. It owns the host-to-mapping table, the web app name index, virtual
 * host aliases, mime mappings and a dispatch cache keyed by host, port, URI and query. Any change
 * to the mappings must clear the dispatch cache, or stale dispatchers keep being served.
 */
public final class ServletEngineService
        extends ConfigurableServicePartition
        implements ServletEngine {

    /**
     * Default host name in the host to context map.
     */
    public static final String DEFAULT_MAP_HOST = ".";

    /**
     * Map of host to sorted set of web app mappings.
     */
    private Map mappingsByHost = new HashMap();

    /**
     * Map of web application names to web applications.
     */
    private Map webAppsByName = Collections.synchronizedMap(new HashMap());

    /**
     * Map of virtual host mappings.
     */
    private HashMap virtualHostMappings = new HashMap();

    /**
     * Map of mime type extensions to mime types.
     */
    private Map mimeMappings = new HashMap();

    /**
     * Path to the mime type file.
     */
    private String mimeTypesPath;

    /**
     * This services provides lookup for user data.
     */
    private ServletUsers usersService;

    /**
     * This service generates replication IDs.
     */
    private ReplicationIdService replicationService;

    /**
     * The replication service MBean service is required for
     * deregistering the service.
     */
    private ObjectName replicationObjectName;

    /**
     * Reference to broadcaster for session replication.
     */
    private SessionReplicationService sessionReplicationService;

    /**
     * The session replication service MBean service is required for
     * deregistering the service.
     */
    private ObjectName sessionReplicationObjectName;

    /**
     * Service to dispatch to when no web app is mapped.
     */
    private WebApplicationService noWebapp;

    /**
     * Generates session IDs.
     */
    private SessionIdGenerator sessionIdGenerator;

    /**
     * The interval for servlet recompilation checking.
     */
    private long servletCheckInterval = 1500L; // 1.5 seconds

    /**
     * Flag to indicate when the server has started successfully.
     */
    private boolean bServerReady = false;

    /**
     * Get this servlet engine.
     *
     * @return servlet engine
     */
    public ServletEngine getServletEngine() {
        return this;
    }


    /**
     * Set the servlet check interval.
     *
     * @param ms interval in milliseconds
     */
    public void setServletCheckInterval(long ms) {
        servletCheckInterval = ms;
    }


    /**
     * Get the servlet check interval in milliseconds.
     *
     * @return interval
     */
    public long getServletCheckInterval() {
        return servletCheckInterval;
    }


    /**
     * Init.
     *
     * @throws Exception on error
     */
    public void init() throws Exception {

        // Create a WebApplication for dispatches
        // when no WebAppMapping is matched.
        createNoWebappService();

        // Call super to init all the registered services.
        super.init();
    }


    /**
     * Start.
     *
     * @throws Exception on error
     */
    public void start() throws Exception {

        // Locate the SessionIdGeneratorService.
        findSessionIdGeneratorService();

        // Locate the ServletUsersService.
        findServletUsersService();

        // Create the ReplicationService.
        createReplicationIdService();

        // Create the SessionReplicationService
        createSessionReplicationService();

        // Start all the contained services.
        super.start();

        // Notify the NoWebapp service that startup is done.
        noWebapp.postStart();
    }


    /**
     * Create session replication service MBean.
     *
     * @throws Exception on error
     */
    private void createSessionReplicationService()
            throws Exception {

        // The service is registered under "DefaultDomain:service=" plus its name, and stop()
        // unregisters it by that same object name. Keep the name set before the ObjectName is
        // built.
        sessionReplicationService = new SessionReplicationService();
        sessionReplicationService.setServletEngine(this);
        sessionReplicationService.setBindToJNDI(true);
        sessionReplicationService.setName("SessionReplicationService");

        sessionReplicationObjectName =
                new ObjectName("DefaultDomain:service=" +
                        sessionReplicationService.getName());

        server.registerMBean(sessionReplicationService, sessionReplicationObjectName);

        // Here bind() runs before init(), while the replication ID service calls init() before
        // bind(). The order differs between the two services, so each one must be moved on its own
        // terms.
        sessionReplicationService.bind();
        sessionReplicationService.init();
        sessionReplicationService.start();
    }


    /**
     * Create replication service MBean.
     *
     * @throws Exception on error
     */
    private void createReplicationIdService()
            throws Exception {

        replicationService = new ReplicationIdService();
        replicationService.setBindToJNDI(true);
        replicationService.setName("ReplicationIdService");

        replicationObjectName =
                new ObjectName("DefaultDomain:service=" +
                        replicationService.getName());

        server.registerMBean(replicationService, replicationObjectName);

        replicationService.init();
        replicationService.bind();
        replicationService.start();
    }


    /**
     * Create the web app service for "no web app".
     *
     * @throws Exception on error.
     */
    private void createNoWebappService()
            throws Exception {

        noWebapp = new WebApplicationService(createNoWebAppMetaData());

        // Make the web application root the CWD
        File root = new File("");
        // The empty path resolves to the current working directory, which becomes the deployment
        // origin, the web app root and the temp dir.
        noWebapp.setDeploymentOrigin(root.toURL().toString());
        noWebapp.setWebAppRoot(root.getCanonicalPath());
        // Set the context path to root.
        noWebapp.setContextPath("");
        // Make the temp dir the CWD
        noWebapp.setTempDir(root.getCanonicalPath());
        // The web app name is copied from the service name before that is renamed to "NoWebApp",
        // so the two names differ.
        noWebapp.setWebAppName(noWebapp.getName());
        noWebapp.setName("NoWebApp");
        addService(noWebapp);
    }


    /**
     * Create a web app MetaData for the "no webapp" webapp.
     *
     * @return webapp metadata
     */
    private WebAppMetaData createNoWebAppMetaData() {

        WebAppMetaData webAppMetaData = new WebAppMetaData();

        JRunWebAppMetaData jrunWebAppMetaData =
                new JRunWebAppMetaData();

        SessionConfigMetaData sessionConfigMetaData =
                new SessionConfigMetaData();

        PersistenceConfigMetaData persistenceConfigMetaData =
                new PersistenceConfigMetaData();

        // Session persistence and swapping are turned off for this stand-alone app.
        persistenceConfigMetaData.setActive(Boolean.FALSE);
        persistenceConfigMetaData.setSessionSwapping(Boolean.FALSE);
        sessionConfigMetaData.setPersistenceConfig(persistenceConfigMetaData);
        jrunWebAppMetaData.setSessionConfigMetaData(sessionConfigMetaData);
        webAppMetaData.setJRunMetaData(jrunWebAppMetaData);

        ServletMetaData servlet = new ServletMetaData();

        servlet.createEmpty();
        servlet.setServletClass(NoWebappServlet.class.getName());
        servlet.setServletName("NoWebappServlet");

        webAppMetaData.addServlet(servlet);

        ServletMappingMetaData mapping = new ServletMappingMetaData();

        mapping.setServletName(servlet.getServletName());
        mapping.setURLPattern("/*");

        webAppMetaData.addServletMapping(mapping);

        return webAppMetaData;
    }


    /**
     * Initialize the ServletUsers used for HttpServletRequest.isUserInRole.
     *
     * @throws Exception on error
     */
    private void findServletUsersService()
            throws Exception {

        // If a ServletUsersService is already registered, its users object is shared. Otherwise a
        // private one is created, registered under this engine's domain, and started.
        ObjectInstance instance = findObjectInstance("ServletUsersService");

        if (instance != null) {

            Object result = invokeMethod(instance.getObjectName(),
                    "getServletUsers",
                    null,
                    null);

            usersService = (ServletUsers)result;

        } else {

            usersService = new ServletUsersService();
            usersService.setParentService(this);
            addService(usersService,
                    new ObjectName("ServletEngineService:service=ServletUsersService"));

            usersService.init();
            usersService.start();
        }
    }


    /**
     * Initialize a web application session ID generator.
     *
     * @throws Exception on error
     */
    private void findSessionIdGeneratorService()
            throws Exception {

        // This follows the same lookup-or-create rule as the users service, here for the session
        // ID generator.
        ObjectInstance instance = findObjectInstance("SessionIdGeneratorService");

        if (instance != null) {

            Object result = invokeMethod(instance.getObjectName(),
                    "getSessionIdGenerator",
                    null,
                    null);

            sessionIdGenerator = (SessionIdGenerator)result;

        } else {

            sessionIdGenerator = new SessionIdGeneratorService();

            sessionIdGenerator.setParentService(this);
            addService(sessionIdGenerator,
                    new ObjectName("ServletEngineService:service=SessionIdGeneratorService"));

            sessionIdGenerator.init();
            sessionIdGenerator.start();
        }
    }


    /**
     * Stop all services.
     *
     * @throws Exception on error.
     */
    public void stop() throws Exception {

        // Cleanup caches.
        dispatchCache.clear();

        // Stop the web apps.
        Iterator iterator = mappingsByHost.values().iterator();
        // Web apps are stopped through their host mappings. A failure in one web app is logged so
        // the others still stop. The mapping loses its web app reference either way.
        while (iterator.hasNext()) {
            Set mappings = (Set)iterator.next();
            Iterator mappingIterator = mappings.iterator();
            while (mappingIterator.hasNext()) {
                WebAppMapping mapping = (WebAppMapping)mappingIterator.next();
                WebApplication webapp = mapping.getWebApplication();
                if (webapp != null) {
                    try {
                        webapp.stop();
                    } catch (Exception ex) {
                        getLogger().logError(ex);
                    }
                    // Drop the mapping's reference to the web app.
                    mapping.setWebApplication(null);
                }
            }
        }

        // Stop the session replication service.
        if (server.isRegistered(sessionReplicationObjectName)) {
            server.unregisterMBean(sessionReplicationObjectName);
        }
        // unbind and stop run even when the MBean was already unregistered.
        sessionReplicationService.unbind();
        sessionReplicationService.stop();

        // Stop the replication service.
        if (server.isRegistered(replicationObjectName)) {
            server.unregisterMBean(replicationObjectName);
        }
        replicationService.unbind();
        replicationService.stop();

        // Stop the user and session services
        usersService.stop();
        sessionIdGenerator.stop();

        // Call super to stop all the services.
        super.stop();
    }


    /**
     * Destroy all services.
     *
     * @throws Exception on error
     */
    public void destroy()
            throws Exception {

        // Destroy the session replication service.
        sessionReplicationService.destroy();

        // Destroy the replication service.
        replicationService.destroy();

        // Destroy the user and session services.
        usersService.destroy();
        sessionIdGenerator.destroy();

        // Destroy all the other services.
        super.destroy();
    }


    /**
     * Override to give the service the servlet
     * engine's servlet check interval.
     *
     * @param service     service to add
     * @param serviceName service name object
     * @throws Exception on error
     */
    public void addService(ServiceMBean service, ObjectName serviceName)
            throws Exception {

        // Every web app added to the engine inherits the engine's servlet check interval. The
        // default is 1500 ms.
        if (service instanceof WebApplicationServiceMBean) {
            ((WebApplicationServiceMBean)service).setServletCheckInterval(
                    getServletCheckInterval());
        }

        super.addService(service, serviceName);
    }


    /**
     * Get the user service for this JRun server.
     *
     * @return service
     */
    public ServletUsers getServletUsers() {
        return usersService;
    }


    /**
     * Get the replication ID service for this JRun server.
     *
     * @return replication id service
     */
    public ReplicationIdService getReplicationIdService() {
        return replicationService;
    }


    /**
     * Get the session replication service.
     *
     * @return session replication service
     */
    public SessionReplicationService getSessionReplicationService() {
        return sessionReplicationService;
    }


    /**
     * Add a virtual host mapping to this servlet engine.
     *
     * @param mapping mapping to add
     */
    public void setVirtualHostMapping(VirtualHostMapping mapping) {
        // A later mapping for the same virtual host replaces the earlier one.
        virtualHostMappings.put(mapping.getVirtualHost(), mapping);
    }


    /**
     * Add an application mapping to this servlet engine.
     *
     * @param mapping mapping to add
     * @throws Exception on error
     */
    public void setWebAppMapping(WebAppMapping mapping)
            throws Exception {

        // Mappings that point at the fallback app are ignored, so it never enters the host table.
        if (mapping.getWebApplication() == noWebapp) {
            return;
        }

        // Get the host name.
        String host = mapping.getHost();
        if (host == null) {
            host = DEFAULT_MAP_HOST;
        }

        synchronized (mappingsByHost) {
            // Get the sorted set of mappings.
            SortedSet set = (SortedSet)mappingsByHost.get(host);
            // Each host keeps its mappings in a TreeSet ordered by ServletMappingComparator.
            // findMatchingPrefix takes the first prefix hit, so this order decides which app wins when
            // prefixes overlap.
            if (set == null) {

                // Create set sorted by the servlet mapping comparator.
                set = new TreeSet(new ServletMappingComparator());
            }

            // Look for another web app that uses this path.
            Iterator iterator = set.iterator();
            // Two mappings with the same path on one host are rejected, and the set is left unchanged
            // when that happens.
            while (iterator.hasNext()) {
                ServletMapping m = (ServletMapping) iterator.next();
                if (m.getPath().equals(mapping.getPath())) {
                    throw new IllegalArgumentException(
                            RB.getString(this, "ServletEngineService.OverridingMapping",
                                    mapping.getTarget(),
                                    mapping.getPath(),
                                    m.getTarget()));
                }
            }

            // Add the mapping to the set.
            set.add(mapping);
            // The put is only needed when the set is new, but it is harmless for an existing one.
            mappingsByHost.put(host, set);
        }

        // Clear caches.
        dispatchCache.clear();

        // Add mapping to name set for quick look up.
        WebApplication webApp = mapping.getWebApplication();
        if (webApp != null) {
            webAppsByName.put(webApp.getName(), webApp);
        }
    }


    /**
     * Get web app by name.
     *
     * @param name name
     * @return webapp or <code>null</code>
     */
    public WebApplication getWebAppByName(String name) {
        return (WebApplication)webAppsByName.get(name);
    }


    /**
     * Unregister any web applications contained in the service.
     *
     * @param service service
     */
    public void removeService(ServiceMBean service) throws Exception {

        // The parent removes the service first. Then every host mapping that points at this web
        // app is dropped, along with its name index entry. Empty host sets are kept.
        super.removeService(service);

        if (service instanceof WebApplicationServiceMBean) {

            WebApplicationServiceMBean webAppService = (WebApplicationServiceMBean)service;

            synchronized (mappingsByHost) {
                Iterator iterator = mappingsByHost.values().iterator();
                while (iterator.hasNext()) {
                    Set mappings = (Set)iterator.next();
                    Iterator mappingIterator = mappings.iterator();
                    while (mappingIterator.hasNext()) {
                        WebAppMapping mapping = (WebAppMapping)mappingIterator.next();
                        if (webAppService.equals(mapping.getWebApplication())) {
                            mappingIterator.remove();
                        }
                    }
                }
            }

            webAppsByName.remove(webAppService.getName());
        }

        // Clear caches.
        dispatchCache.clear();
    }


    /**
     * The dispatch key is used as a key in a cache
     * to store servlet/filter chains.
     */
    static class DispatchKey {

        /**
         * Host name for dispatch.
         */
        private final String host;

        /**
         * URI for dispatch.
         */
        private final String uri;

        /**
         * Query string for dispatch.
         */
        private final String query;

        /**
         * Server port used in dispatch.
         */
        private final int port;

        /**
         * Hash code computed from all fields.
         */
        private final int hashcode;


        /**
         * Constructor. This constructor takes a connection
         * because the invoker is called directly by the
         * connector.
         *
         * @param connection connection
         */
        public DispatchKey(ServletConnection connection) {

            // The host comes from the HOST header, falling back to the server name. This is the
            // same rule dispatch() uses, so the key and the lookup agree.
            uri = connection.getRequestURI();
            query = connection.getQueryString();
            port = connection.getServerPort();

            String host = connection.getHeader("HOST");
            if (host == null) {
                host = connection.getServerName();

            }
            this.host = host;

            // Combine port, host, URI and query in the hashcode.
            int code = port ^ this.host.hashCode() ^ uri.hashCode();
            if (query != null) {
                code ^= query.hashCode();
            }

            hashcode = code;
        }


        /**
         * Get the hashCode.
         *
         * @return hash code
         */
        public int hashCode() {
            return hashcode;
        }


        /**
         * Equals.
         *
         * @param obj object
         * @return <code>true</code> if equal
         */
        public boolean equals(Object obj) {

            if (obj == this) {
                return true;
            }

            if (obj instanceof DispatchKey) {
                DispatchKey key = (DispatchKey)obj;
                // The query matches only when both are null or both are equal. Comparing the
                // cached hash first rejects most mismatches cheaply.
                return (hashcode == key.hashcode &&
                        port == key.port &&
                        host.equals(key.host) &&
                        uri.equals(key.uri) &&
                        ((query == null && key.query == null) ||
                                (query != null && query.equals(key.query))));
            }

            return false;
        }
    }


    /**
     * This cache associates a servlet/filter chain with a dispatch key.
     * When the entry is fetched for the first time, the fetch
     * method executes <code>findWebApplication</code> and the
     * web application dispatch method to get a servlet/filter lazily.
     */
    private final Cache dispatchCache = new Cache(200) {
        // This runs only on a cache miss, holding at most 200 entries. The port from the key is
        // used only for the host:port lookup variants.
        protected Object fetch(Object keyObject) {

            // Get the key object and determine the host and
            // servlet path.
            DispatchKey key = (DispatchKey)keyObject;

            // Find the web application for the host path.
            WebApplication webapp;
            synchronized (mappingsByHost) {
                webapp = ServletEngineService.this.findWebApplication(key.host, key.port, key.uri);
            }

            // Use the no web application if nothing is mapped.
            if (webapp == null) {
                ServletEngineService.this.getLogger().logError(RB.getString(this, "ServletEngineService.NoWebApp"));
                // An unmapped request is logged and then served by the no-webapp service rather
                // than failing.
                webapp = noWebapp;
            }

            // Return the servlet/filter chain dispatch.
            return webapp.getDispatcher(key.uri, key.query);
        }
    };


    /**
     * Dispatch the request.
     *
     * @param connection servlet connection
     */
    public final void dispatch(ServletConnection connection) {

        // uri and host are computed only to log a null value. The cache key reads the connection
        // again.
        String uri = connection.getRequestURI();
        String host = connection.getHeader("HOST");

        // host can be null
        if (host == null) {
            host = connection.getServerName();
        }

        // Check for null params
        if (uri == null) {
            getLogger().logInfo("dispatch: uri is null");
        }
        if (host == null) {
            getLogger().logInfo("dispatch: host is null");
        }

        // Fetch a dispatcher.
        JRunRequestDispatcher dispatcher = (JRunRequestDispatcher)
                dispatchCache.get(new DispatchKey(connection));

        // Invoke the dispatcher.
        dispatcher.invoke(connection);
    }


    /**
     * Get the expanded servlet mappings in this engine.
     *
     * @return mapping set
     */
    public Set getExpandedMappings() {

        Set maps = new HashSet();

        Iterator iterator;
        synchronized (mappingsByHost) {
            // The walk runs over copies, so a web app deployed or removed meanwhile cannot break it.
            ArrayList copies = new ArrayList();
            for (iterator = mappingsByHost.values().iterator(); iterator.hasNext();)
                copies.add(new TreeSet((SortedSet)iterator.next()));
            iterator = copies.iterator();
        }
        while (iterator.hasNext()) {
            Set mappings = (Set)iterator.next();
            Iterator mappingIterator = mappings.iterator();
            while (mappingIterator.hasNext()) {

                // Add all the current web app mappings.
                WebAppMapping waMapping = (WebAppMapping)mappingIterator.next();
                maps.add(waMapping);

                // Add all the contained servlet mappings.
                WebApplication wa = waMapping.getWebApplication();
                // This assumes every registered mapping still has a web app. stop() clears these
                // references.
                Set servletMappings = wa.getServletMappings();

                Iterator servletMappingIterator = servletMappings.iterator();
                while (servletMappingIterator.hasNext()) {

                    ServletMapping servletMapping = (ServletMapping)servletMappingIterator.next();
                    if (!servletMapping.isDefault()) {

                        ServletMapping sm = null;
                        try {

                            // Clone the servlet mapping and make it
                            // absolute relative to the webapp.
                            sm = (ServletMapping)servletMapping.clone();
                            String path = servletMapping.getPath();
                            if ((path != null) && (!path.startsWith("/"))) {
                                path = "/" + path;
                            }
                            sm.setPath(waMapping.getPath() + path);

                            servletMapping = sm;

                        } catch (CloneNotSupportedException ex) {
                            getLogger().logError(ex);
                        }
                    }

                    // Skip mappings whose path is already present.
                    boolean addIt = true;
                    Iterator it4 = maps.iterator();
                    while (it4.hasNext()) {
                        ServletMapping m = (ServletMapping) it4.next();
                        if (m.getPath().equals(servletMapping.getPath())) {
                            addIt = false;
                            break;
                        }
                    }

                    if (addIt) {
                        maps.add(servletMapping);
                    }
                }
            }
        }

        return maps;
    }


    /**
     * Find the web application to use for this servlet path.
     *
     * @param uri  URI
     * @return web application
     */
    public WebApplication findWebApplication(String uri) {

        // With a null host and port -1, the lookup resolves through the default host.
        synchronized (mappingsByHost) {
            return findWebApplication(null, -1, uri);
        }
    }


    /**
     * Find the web application to use for this servlet path.
     *
     * @param host host
     * @param port port
     * @param uri  URI
     * @return web application
     */
    protected WebApplication findWebApplication(String host, int port, String uri) {

        // Get the context mappings for the host name.
        WebApplication webapp = null;
        Set set = null;

        // Default behavior is to try to match a host but if none is
        // found to just try the default.
        boolean usingDefaultHost = false;

        // Try to match the "default host" if there is only a single
        // mapping and no virtual host mappings.
        if ((mappingsByHost.size() == 1) &&
                (virtualHostMappings.isEmpty())) {

            usingDefaultHost = true;
            set = findMappingsByHost(DEFAULT_MAP_HOST);
        }

        // If there are virtual host mappings or no mapping, try to match the host.
        if (set == null) {

            // Look for a match for the host name.
            String h = host;
            if (h == null) {
                h = DEFAULT_MAP_HOST;
            }

            // Look for exact match of host name.
            set = findMappingsByHost(h);

            // Look for lower case host name.
            if (set == null) {
                String hlower = h.toLowerCase();
                // The reference comparison skips the lookup when toLowerCase returned the same
                // instance, meaning nothing changed.
                if (hlower != h) {
                    set = findMappingsByHost(h.toLowerCase());
                }

                // Look for host name with the port added, or with the port removed.
                if (set == null) {

                    // The lookup tries the other port form. "example:8080" becomes "example", and
                    // "example" with port 80 becomes "example:80". With the port -1 it becomes
                    // "example:-1".
                    int i = h.indexOf(':');
                    if (i == -1) {
                        h = h + ':' + port;
                    } else {
                        h = h.substring(0, i);
                    }
                    set = findMappingsByHost(h);

                    // Look for lower case host name of that variant.
                    if (set == null) {
                        hlower = h.toLowerCase();
                        if (hlower != h) {
                            set = findMappingsByHost(h.toLowerCase());
                        }

                        // Use the default host as a last resort.
                        if (set == null) {
                            // The default host "." is the final fallback. The method returns null
                            // only when nothing matches there either.
                            set = findMappingsByHost(DEFAULT_MAP_HOST);
                        }
                    }
                }
            }
        }

        // Give up if there is no mapping for the host.
        if (set != null) {
            webapp = findMatchingPrefix(set, uri);
        }

        // Return a webapp that matches.
        return webapp;
    }


    /**
     * Get the mappings for the host name.
     *
     * @param host host name
     * @return mappings
     */
    protected Set findMappingsByHost(String host) {

        // Get the set of mappings matching
        // the host header.
        Set set = (Set)mappingsByHost.get(host);

        // Check virtual host mappings if the host
        // header did not match a host in the host mapping.
        if ((set == null) && (!virtualHostMappings.isEmpty())) {

            // Find the virtual host mapping matching the host.
            VirtualHostMapping m = (VirtualHostMapping)virtualHostMappings.get(host);
            if (m != null) {

                // The virtual host mapping matched. Use the real host name it maps to.
                host = m.getHost();

                // Default host can be defined as a null or empty host name.
                if ((host == null) || (host.length() == 0)) {
                    host = DEFAULT_MAP_HOST;
                }

                // The host maps to an entry in the host mapping.
                // Return a real host mapping.
                set = (Set)mappingsByHost.get(host);
            }
        }

        return set;
    }


    /**
     * Find the webapp to use from a set of host mappings.
     *
     * @param maps host mappings
     * @param uri  URI
     * @return webapp or <code>null</code>
     */
    protected WebApplication findMatchingPrefix(Set maps, String uri) {

        // Iterate over the maps looking for a prefix match.
        WebApplication webapp = null;

        // Use the uri length to see if the prefix has extra chars.
        int length = uri.length();

        // Get the mappings for the host.
        Iterator iterator = maps.iterator();
        while (iterator.hasNext()) {

            // Get the context map.
            WebAppMapping map = (WebAppMapping)iterator.next();

            // Skip this entry if the target is empty.
            String target = map.getTarget();
            // Mappings with an empty target are never matched.
            if (target == null || target.length() == 0) {
                continue;
            }

            // If we have a case-sensitive string match.
            if ((map.getLength() <= length) &&
                    (map.getPrefix() != null &&
                            uri.startsWith(map.getPrefix()) &&
                            // Consider this a match if the mapping matches exactly
                            // (map.length == length) or if the next char is a
                            // separator.
                            (map.getLength() == length ||
                                    uri.charAt(map.getLength()) == '/' ||
                                    uri.charAt(map.getLength()) == '#'))) {

                // Break on the first prefix match.
                webapp = map.getWebApplication();
                break;
            }
        }

        return webapp;
    }


    /**
     * Set the default locale.
     *
     * @param locale locale to set
     */
    public void setDefaultLocale(String locale) {

        // Set the locale on this VM.
        String[] p = new String[3];
        // The country and variant default to "" so that "en" gives Locale("en","",""). Tokens
        // after the third are ignored. This sets the JVM-wide default.
        p[1] = "";
        p[2] = "";

        int i = 0;

        StringTokenizer st = new StringTokenizer(locale, "_");
        while (st.hasMoreElements() && (i < p.length)) {
            p[i++] = (String)st.nextElement();
        }

        Locale.setDefault(new Locale(p[0], p[1], p[2]));

        getLogger().logInfo(RB.getString(this, "ServletEngineService.Locale",
                getDefaultLocale()));
    }


    /**
     * Get the default locale.
     *
     * @return locale
     */
    public String getDefaultLocale() {
        return Locale.getDefault().toString();
    }


    /**
     * Set a mime type mapping.
     *
     * @param mapping mapping to add or replace
     */
    public void setMimeMapping(MimeMapping mapping) {
        if (mapping != null
                && mapping.getExtension() != null
                && mapping.getType() != null) {
            // A later mapping replaces an earlier one for the same extension. Entries with a null
            // extension or type are dropped silently.
            mimeMappings.put(mapping.getExtension(), mapping);
        }
    }


    /**
     * Get the mime type mapped to a name.
     *
     * @param name name to map
     * @return mime type or <code>null</code> if none was defined
     */
    public String getMimeType(String name) {

        String type = null;

        String ext = FileUtils.getExtension(name);
        if (ext != null) {
            MimeMapping map = (MimeMapping)mimeMappings.get(ext);
            if (map != null) {
                type = map.getType();
            }
        }

        return type;
    }


    /**
     * Set the path to the mime types file and load it.
     *
     * @param path path to mime types file
     */
    public void setMimeTypesPath(String path) throws Exception {

        if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(RB.getString(this, "ServletEngineService.LoadingMimeTypes",
                    path));
        }

        InputStream in = null;
        try {

            // The mime file path is resolved through a resource manager rooted at the JRun
            // server's root directory.
            ObjectInstance server = findObjectInstance(":service=JRunServer");
            String root =
                    (String)invokeMethod(server.getObjectName(),
                            "getRootDirectory",
                            null,
                            null);

            ResourceManager resourceManager = getResourceManager(root);
            Resource resource = resourceManager.getResource(path);
            if (resource == null) {
                throw new IOException(RB.getString(this, "ServletEngineService.MimeTypesNotFound", path));
            }

            in = resource.getInputStream();
            if (in == null) {
                throw new IOException(RB.getString(this, "ServletEngineService.CannotReadMimeTypes", path));
            }
            processMimeTypes(in);
            // The path is recorded only after a successful load. Failures are logged and rethrown,
            // and the stream is always closed.
            mimeTypesPath = path;

            // Log and rethrow.
        } catch (Exception ex) {
            getLogger().logError(ex);
            throw ex;

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }


    /**
     * Read mime type mappings from an input stream.
     *
     * @param in input stream
     */
    protected void processMimeTypes(InputStream in)
            throws Exception {

        // The format is one mime type per line followed by extensions separated by spaces or tabs,
        // for example "text/html html htm". Only lines beginning with "#" are comments, and a line
        // with a type but no extension is skipped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {

            // Ignore comments and empty lines.
            if (line.startsWith("#")) {
                continue;
            }
            line = line.replace('\t', ' ');
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }

            // Get the mime type.
            int index = line.indexOf(" ");
            if (index < 0) {
                continue;
            }

            String type = line.substring(0, index);

            // Get the extensions
            int endPos;
            // index sits on a separator and advances past the run of spaces. An endPos of -1 ends
            // the loop after the last extension. Extensions replace earlier mappings.
            while (index > 0) {

                // Find the beginning of the next extension.
                while (line.charAt(index) == ' ') { ++index; }

                // Find the end of the next extension.
                endPos = line.indexOf(" ", index);

                // Create a extension token
                String extension = null;
                if (endPos < 0) {
                    // Extension is at end of string.
                    extension = line.substring(index);
                } else {
                    extension = line.substring(index, endPos);
                }

                // Add the extension to the map.
                setMimeMapping(new MimeMapping(extension, type));

                // Set index to the end of the last extension.
                index = endPos;
            }
        }
    }


    /**
     * Get the mime types path.
     *
     * @return path
     */
    public String getMimeTypesPath() {
        return mimeTypesPath;
    }

    /**
     * Get the start up status of the server.
     *
     * @return true if the server in ready for requests
     */
    public boolean isServerReady() {
        try {
            // Once the server is seen as ready, the flag stays true and the deployer is not
            // queried again. Server status type 1 is required before the deployer is asked, and
            // errors are logged while the flag stays false.
            if (!bServerReady) {
                if (JRunServiceDeployer.getServerStatus().getType() == 1) {

                    ObjectName objectName = new ObjectName(":service=DeployerService");
                    bServerReady = (Boolean)invokeMethod(objectName,
                            "isStartupDeployComplete",
                            new Object[]{}, new String[]{});
                }
            }
        } catch (Exception ex) {
            getLogger().logError(ex.getMessage(), ex);
        }

        return bServerReady;
    }
}
