package solberel.kernel;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import jrun.naming.JndiSecurityHelper;
import jrun.naming.NamingService;

import solberel.kernel.remote.ServiceReference;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.metrics.Metrics;
import solberel.resource.ResourceManager;
import solberel.scheduler.Scheduler;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * The ServiceAdapter provides the base functionality for all MBean services
 * in JRun.
 *
 */
public abstract class ServiceAdapter extends NotificationBroadcasterSupport
        implements ServiceMBean, MBeanRegistration, Referenceable {

    /**
     * The MBeanServer.
     */
    protected transient MBeanServer server;

    /**
     * the identity of this server
     */
    protected transient SecurityIdentityItfc serverIdentity;
    /**
     * Resolved lazily by getName() and cached there; setName() and preRegister() overwrite it
     * directly.
     */
    private String mbeanName;

    /**
     * Status 3 is treated as "started" by the scheduler, logger-cache and logger checks in this
     * class.
     */
    public int status = 0;
    private boolean deactivated = DEFAULT_DEACTIVATED;
    protected boolean jndiBindable = false;
    protected String domainName = DEFAULT_DOMAIN;

    public static final boolean DEFAULT_DEACTIVATED = false;
    public static final String DEFAULT_DOMAIN = "DefaultDomain";
    public static final String DOMAIN_NAME_SEPARATOR = ".";
    public static final String DOMAIN_NAME_SUFFIX = "-Domain";
    public static final String SCHEDULER_SERVICE = "SchedulerService";
    public static final String TRANSACTION_MANAGER = "JRunTransactionService";
    public static final String SECURITY_MANAGER = "JRunSecurityManager";

    /**
     * Amount of time logger is cached for.
     */
    public static final int LOGGER_CACHE_TIME = 3000;

    /**
     * Scheduler Service for scheduling tasks.
     */
    private Scheduler scheduler;

    /**
     * The server properties.
     */
    private Properties serverProperties;

    /**
     * The parent of this service.
     */
    private ServiceMBean parentService;

    /**
     * the servername (obtained via JRun.getServerName())
     */
    private String serverName;

    /**
     * The last time we reset the logger.
     *
     * Used for logger cacheing.
     */
    private long lastLoggerTime;

    /**
     * The last logger that we found.
     *
     * Used for logger cacheing.
     */
    private Logger lastLogger;

    public void init() throws Exception {}
    public void start() throws Exception {}

    /**
     * Sets the identity of this server
     */
    protected void setServerIdentity(SecurityIdentityItfc identity) {
        serverIdentity = identity;
    }

    public void stop() throws Exception {}
    public void destroy() throws Exception {}

    public int getStatus() {
        return status;
    }

    public boolean getDeactivated() {
        return deactivated;
    }

    /**
     * Set the deactivated state of this service.
     */
    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    // interface method.
    public void updateStatus (int newStatus) {
        status = newStatus;
    }

    /**
     * Retrieves the unique name for this service instance.
     * If the instance has been manually configured no exceptions
     * will be thrown and the configured name will be returned.
     *
     * @return The configured service name, the OBJECT_NAME field value or the class name
     */
    public String getName() {
        // Resolution order is a name set by setName() or preRegister(), then the OBJECT_NAME
        // field, then the class name. The result is cached, so later changes to OBJECT_NAME are
        // not seen. getDeclaredField only sees fields declared on the concrete class, not ones
        // inherited from a superclass.
        if (this.mbeanName == null) {
            Class serviceClass = this.getClass();

            try {
                Field staticName = serviceClass.getDeclaredField("OBJECT_NAME");
                if(staticName != null) {
                    this.mbeanName = staticName.get(this).toString();
                }
            }
            catch (NoSuchFieldException e) {
                if(Trace.debug) {
                    String message = RB.getString(this, "ServiceAdapter.NoName", serviceClass.getName());
                    Trace.trace(message) ;
                }
            }
            catch (IllegalAccessException ex) {
                String message = RB.getString(this, "ServiceAdapter.CannotAccess", "name", serviceClass.getName(), ex.getMessage()) ;
                Logger logger = LoggerService.createDefaultLogger() ;
                logger.logError(message) ;
            }

            // A service left with its class name as its name is refused by bind() and unbind().
            if (this.mbeanName == null) {
                this.mbeanName = this.getClass().getName();
            }
        }
        return this.mbeanName;
    }

    /**
     * Sets the unique name for this service instance.
     *
     * @param n The service name
     */
    public void setName(String n) {
        this.mbeanName = n;
    }

    public void setDomainName(String anObject) {
        this.domainName  = anObject;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * Container for requesting an MBeanServer reference
     */
    public MBeanServer requestServer() {
        return server;
    }

    /**
     * Callback used by the MBeanServer when this MBean is registered
     */
    public ObjectName preRegister(MBeanServer s, ObjectName name)
            throws Exception {
        // The server is stored before the name is checked, so requestServer() and
        // findObjectInstance() work even for names without a key property.
        this.server = s;

        if (name == null || name.toString().indexOf("=") == -1) {
            return name;
        }

        String sname = name.toString();
        // Everything after the first '=' becomes the name, e.g. ":service=LoggerService" gives
        // "LoggerService". With further keys, "d:service=A,type=B" gives "A,type=B". The name
        // itself is returned unchanged, so registration uses the name given.
        this.mbeanName =  sname.substring(sname.indexOf("=")+1);

        return name;
    }

    public void postRegister(Boolean b) {}
    public void preDeregister() throws Exception {}
    public void postDeregister() {}

    /**
     * Bind the service to JNDI
     */
    public void bind() throws NamingException {
        if(jndiBindable == false) {
            return;
        }

        if (getName() == null) {
            return;
        }

        try {
            // Services must be bound under a unique service name,
            // not under the class name.
            String serviceName = getName();
            // This exception is caught below and replaced by an UnableToBind NamingException, so
            // callers never see the NotUnique message directly.
            if(serviceName.equals(this.getClass().getName())) {
                throw new NamingException(RB.getString(this, "ServiceAdapter.NotUnique", serviceName));
            }

            //get servicecontext
            Context sharedContext = (Context) JndiSecurityHelper.getInitialContext(null).lookup("service");
            Context serverContext = NamingService.getServerContext();

            //if we're a partition create subcontext
            if (isPartition()) {

                //create and assign appropriate subcontext for each part of the dot delimited domain path
                String domainPath = getDomainSearchPath() ;
                Context _tempCtx = null ;
                StringTokenizer st = new StringTokenizer(domainPath,".") ;

                while (st.hasMoreElements()) {

                    String domainPart = (String) st.nextElement() ;
                    try {
                        // serverContext only advances on a successful lookup. On
                        // NameNotFoundException it still points at the parent, so the subcontext
                        // is created at the right level.
                        _tempCtx = null;
                        _tempCtx = (Context) serverContext.lookup(domainPart + DOMAIN_NAME_SUFFIX);
                        serverContext = _tempCtx ;
                    } catch (NameNotFoundException nnf) {
                        serverContext = serverContext.createSubcontext(domainPart + DOMAIN_NAME_SUFFIX);
                    }

                    //also do it for the clustered tree
                    try {
                        _tempCtx = null;
                        _tempCtx = (Context) sharedContext.lookup(domainPart + DOMAIN_NAME_SUFFIX);
                        sharedContext = _tempCtx ;
                    } catch (NameNotFoundException nnf) {
                        sharedContext = sharedContext.createSubcontext(domainPart + DOMAIN_NAME_SUFFIX);
                    }
                }

                //if we're in a partition, but not the service itself
            } else if (isInPartition()) {

                try {
                    // The whole domain name is one component here; "a.b" becomes the single
                    // context "a.b-Domain".
                    serverContext = (Context) serverContext.lookup(getDomainName() + DOMAIN_NAME_SUFFIX);
                } catch (NameNotFoundException nnf) {
                    serverContext = serverContext.createSubcontext(getDomainName() + DOMAIN_NAME_SUFFIX);
                }

                //also do it for the clustered tree
                try {
                    sharedContext = (Context) sharedContext.lookup(getDomainName() + DOMAIN_NAME_SUFFIX);
                } catch (NameNotFoundException nnf) {
                    sharedContext = sharedContext.createSubcontext(getDomainName() + DOMAIN_NAME_SUFFIX);
                }
            }

            //bind to local tree.
            serverContext.bind(getName(), this);

            //rebind to clustered tree.
            ServiceReference myReference = (ServiceReference) getReference() ;
            // Only the copy placed in the shared tree carries this scope address; the local tree
            // holds the object itself.
            myReference.add(new StringRefAddr("referenceScope", "clustered"));
            sharedContext.rebind(getName(), myReference);

            // The location strings are built only when debug logging is on.
            if (getLogger().isDebugEnabled()) {

                String localLocation = "jrun:" + serverContext.getNameInNamespace() + "/" + getName();
                String clusteredLocation = "jrun:" + sharedContext.getNameInNamespace() + "/" + getName();

                getLogger().logDebug(RB.getString(this, "ServiceAdapter.Bound", getName(), localLocation, clusteredLocation));
            }

        } catch (Exception e) {
            // Any failure in the block is logged here and reported only as UnableToBind; the
            // original exception is not attached.
            this.getLogger().logError(e);
            throw new NamingException(RB.getString(this, "ServiceAdapter.UnableToBind", getName()));
        }
    }

    /**
     * Is this a partition ?
     */
    public boolean isPartition() {
        // A partition in DefaultDomain is a partition but not in one. isPartition() and
        // isInPartition() can both be true.
        return this instanceof ServicePartition;
    }

    /**
     * Is this service in a partition ?
     */
    public boolean isInPartition() {
        // True for every domain other than exactly "DefaultDomain", including the empty string.
        return !getDomainName().equals(DEFAULT_DOMAIN);
    }

    public String getServerName() {
        // Cached after the first call.
        if (this.serverName == null) {
            this.serverName = JRun.getServerName();
        }
        return serverName;
    }

    /**
     * Returns the Reference object that represents this object.
     */
    public Reference getReference() {
        try {
            // On failure this logs and returns null rather than throwing.
            return (Reference) new ServiceReference(this);
        } catch (Exception e) {
            this.getLogger().logError(RB.getString(this, "ServiceAdapter.FailToCreateServerReference", getName()));
            return null;
        }
    }

    /**
     * Looks up up the given service in a partition aware fashion.
     *
     * @param name of the service to look up.
     */
    public Object lookup(String name) throws Exception {

        // Search runs from the most specific domain prefix to the least, then falls back to the
        // top of the server context. For domain "a", the name Foo is tried as "/a-Domain/Foo" and
        // then "/Foo". The first non-null hit wins.
        boolean inPartition = this.isInPartition();
        Object o = null ;

        if (inPartition) {

            String domainSearch = this.getDomainSearchPath();

            StringTokenizer st = new StringTokenizer(domainSearch, ServiceAdapter.DOMAIN_NAME_SEPARATOR);
            int count = st.countTokens() ;
            if (count > 0) {
                String[] paths = new String[count] ;

                int i = 0 ;
                while (st.hasMoreElements()) {
                    paths[i++] = (String) st.nextElement() ;
                }

                for (i = paths.length - 1; i >= 0; i--) {
                    StringBuffer domain = new StringBuffer(paths[0]);
                    for (int j = 1; j <= i; j++) {
                        domain.append(ServiceAdapter.DOMAIN_NAME_SUFFIX);
                        domain.append("/");
                        domain.append(paths[j]);
                    }

                    o = this.lookup(name, domain.toString());
                    if (o != null) {
                        break;
                    }
                }
            }
        } else if (this.isPartition()) {
            // A partition in DefaultDomain searches under its own name, e.g. "/P-Domain/Foo",
            // before the top level.
            o = this.lookup(name, getName());
        }

        if (o == null) {
            o = lookup(name, null) ;
        }

        return o ;
    }

    /**
     * Returns the domain name used as search path, or an empty
     * string for the default domain.
     */
    protected String getDomainSearchPath() {
        // Mapping the default domain to "" makes the tokenizers in lookup(), bind() and unbind()
        // see no parts.
        String domain = this.getDomainName() ;
        if (ServiceAdapter.DEFAULT_DOMAIN.equals(domain)) {
            domain = "";
        }
        return domain;
    }

    /**
     * A null domain means the root of the server context. Every NamingException, including
     * name-not-found, becomes a null result and is logged only at debug level.
     */
    private Object lookup(final String name, final String domain) throws Exception {

        Context ctx = NamingService.getServerContext();
        StringBuffer fullName = new StringBuffer();
        if (domain != null) {
            fullName.append("/");
            fullName.append(domain);
            fullName.append(ServiceAdapter.DOMAIN_NAME_SUFFIX);
        }
        fullName.append("/");
        fullName.append(name);
        Object o = null;

        Logger logger = getLogger();
        try {
            if (logger.isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this, "ServiceAdapter.Lookup", ctx.getNameInNamespace() + fullName.toString()));
            }
            o = ctx.lookup(fullName.toString());
        } catch (NamingException ex) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(fullName.toString(), ex);
            }
        }

        return o;
    }

    /**
     * UnBind the service from JNDI
     */
    public void unbind() throws NamingException {

        // Every exception in the body is swallowed, so callers never see an unbind failure. The
        // JRunServer query needs the server set by preRegister().
        if (jndiBindable == false) {
            return;
        }

        if (getName() == null) {
            return;
        }

        try {

            // Services must be bound under a unique service name,
            // not under the class name.
            String serverName = (String) server.invoke(new ObjectName(":service=JRunServer"), "getServerName", null, null);
            String serviceName = getName();
            // Thrown only to abandon the unbind; the catch at the end swallows it.
            if(serviceName.equals(this.getClass().getName())) {
                throw new NamingException(RB.getString(this, "ServiceAdapter.NotUnique", serviceName));
            }

            //get servicecontext
            StringBuffer targetName = new StringBuffer("jrun:service/" + serverName);
            // targetName is used only in log messages; the actual navigation goes through ctx.
            Context ctx = NamingService.getServerContext() ;

            //if we're a partition destroy subcontext
            if (isPartition()) {

                //walk down the dot delimited domain path
                String domainPath = getDomainSearchPath() ;
                // Each level must already exist; a missing one throws and silently ends the whole
                // unbind.
                StringTokenizer st = new StringTokenizer(domainPath, DOMAIN_NAME_SEPARATOR) ;
                while (st.hasMoreElements()) {
                    String domainPart = (String) st.nextElement() ;
                    targetName.append("/");
                    targetName.append(domainPart);
                    targetName.append(DOMAIN_NAME_SUFFIX);
                    ctx = (Context) ctx.lookup(domainPart + DOMAIN_NAME_SUFFIX);
                }

                try {

                    // The "<name>-Domain" context is removed only if it can be looked up. Errors
                    // here are ignored, so the service entry below is still unbound.
                    boolean unbindDomain = true;

                    try {
                        ctx.lookup(getName() + DOMAIN_NAME_SUFFIX);
                    } catch (Exception e) {
                        unbindDomain = false;
                    }

                    if (unbindDomain) {
                        ctx.unbind(getName() + DOMAIN_NAME_SUFFIX);
                        this.getLogger().logInfo(RB.getString(this, "ServiceAdapter.Unbound", targetName.toString() + "/" + getName() + DOMAIN_NAME_SUFFIX));
                    }
                } catch (Exception e) {}

                //if we're in a partition, but not the service itself
            } else if (isInPartition()) {
                targetName.append("/");
                targetName.append(getDomainName());
                targetName.append(DOMAIN_NAME_SUFFIX);
                ctx = (Context) ctx.lookup(getDomainName() + DOMAIN_NAME_SUFFIX);
            }

            //unbind from local tree.
            targetName.append("/");
            targetName.append(getName());
            // Only the local tree is touched; the entry that bind() placed in the shared tree with
            // rebind() is not removed here.
            ctx.unbind(getName());

            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this, "ServiceAdapter.Unbound", targetName.toString()));
            }

        } catch (Exception e) {}
    }

    /**
     * Returns an ObjectInstance for the the named service if it is found.
     * if not, then it returns a null.
     * <p>
     * This method first tries to find the service is the same/partitions
     * defined in the domain space. Otherwise it tries to find it in the
     * server domain. IF you strictly want a servce found in just one
     * domain, use findObjectInstance(String, String).
     */
    public final ObjectInstance findObjectInstance(final String name) {

        // Search order runs from the innermost JMX domain outwards, then DefaultDomain. Partition
        // "P" in domain "a" tries "a.P:service=X", then "a:service=X", then
        // "DefaultDomain:service=X".
        ObjectInstance service = null;

        if((isInPartition() || isPartition()) && !topLevelOnly(name)) {
            String domainSearch = this.getDomainSearchPath() ;
            // A partition appends its own name so its own JMX domain is searched first.
            if (isPartition()) {
                if (domainSearch.length() > 0) {
                    domainSearch = domainSearch + ServiceAdapter.DOMAIN_NAME_SEPARATOR;
                }

                domainSearch = domainSearch + getName();
            }

            StringTokenizer st = new StringTokenizer(domainSearch, ServiceAdapter.DOMAIN_NAME_SEPARATOR) ;
            int count = st.countTokens() ;

            if (count > 0) {
                String[] paths = new String[count] ;

                int i = 0 ;
                while (st.hasMoreElements()) {
                    paths[i++] = (String) st.nextElement() ;
                }

                for (i = paths.length - 1; i >= 0; i--) {
                    StringBuffer domain = new StringBuffer(paths[0]);
                    for (int j = 1; j <= i; j++) {
                        domain.append(DOMAIN_NAME_SEPARATOR);
                        domain.append(paths[j]);
                    }

                    service = this.findObjectInstance(name, domain.toString());
                    if (service != null) {
                        break;
                    }
                }
            }
        }

        if (service == null) {
            // Also reached when the caller is in neither a partition nor the default domain, or
            // the name is top-level only.
            service = findObjectInstance(name, ServiceAdapter.DEFAULT_DOMAIN);
        }

        return service;
    }

    /**
     * Finds the service. Throws an exception if it is not found.
     */
    public final ObjectInstance findObjectInstance(final String name,
            final boolean required) throws ServiceException {
        // Null is returned when required is false; a ServiceException is thrown only when required
        // is true.
        ObjectInstance oi = findObjectInstance(name);
        if (oi == null && required) {
            throw new ServiceException(RB.getString(this, "ServiceAdapter.ServiceNotFound", name));
        }
        return oi;
    }

    /**
     * Services that are only looked up in the DefaultDomain,
     * never in partitions.
     */
    private boolean topLevelOnly(String name) {

        boolean rc = false;
        // Only "LicenseService" is restricted; the comparison is exact and case-sensitive.
        if(name.equals("LicenseService")) rc = true;

        return rc;
    }

    /**
     * Returns an ObjectInstance for the the named service if it is found
     * in the given jmx domain. If not, then it returns a null.
     */
    public ObjectInstance findObjectInstance(final String name, final String domain) {

        ObjectInstance service = null;

        // When the name has no ":service=" key, one is added: domain "a" and name "Foo" give
        // "a:service=Foo".
        StringBuffer sb = new StringBuffer(domain);
        if (name.indexOf(":service=") == -1) {
            sb.append(":service=");
        }
        sb.append(name);

        String objectName = sb.toString();
        Set services = null;
        try {
            // Prefers the server set in preRegister(), then JRun.server. If both are null, the
            // result is null. Only the first match of the query is returned.
            if (server != null) {
                services = server.queryMBeans(new ObjectName(objectName), null);
            } else if (JRun.server != null) {
                services = JRun.server.queryMBeans(new ObjectName(objectName), null);
            }

            if (services != null) {
                Iterator iterator = services.iterator();
                if (iterator.hasNext()) {
                    service = (ObjectInstance) iterator.next();
                }
            }
        } catch (Exception ex) {
            // A malformed object name ends in a null result; the trace appears only in debug mode.
            if (Trace.debug == true) {
                ex.printStackTrace();
            }
        }

        return service;
    }

    /**
     * Used to invoke a method call on a service MBean
     *
     * @param objName The MBean ObjectName
     * @param method Method name to invoke
     * @param params The method arguments or null
     * @param types The argument types or null
     */
    public Object invokeMethod(ObjectName objName, String method, Object[] params, String[] types) throws Exception {
        // Uses only the server set in preRegister(), with no JRun.server fallback.
        return server.invoke(objName, method, params, types);
    }

    /**
     * Schedules a Runnable to be run after the specified amount of time
     * has passed.  The Runnable will be run in another thread.
     *
     * @param runnable object to be run by the scheduler
     * @param msFromNow amount of milliseconds from now to run the runnable
     */
    public void scheduleRunnable(Runnable runnable, long msFromNow)
            throws Exception {

        // Resolved once and cached: first through JNDI, then through JMX via getJRunService(). A
        // missing MBean makes the JMX path throw ServiceException.
        if (scheduler == null) {
            try {
                String scheduleJndiName = "java:/" + JRun.getServerName() + "/service/" + ServiceAdapter.SCHEDULER_SERVICE;
                scheduler = (Scheduler) NamingService.lookupInServerContext(ServiceAdapter.SCHEDULER_SERVICE);
            }
            catch(NamingException e) {
                ObjectInstance oi = findObjectInstance(ServiceAdapter.SCHEDULER_SERVICE, true);
                scheduler = (Scheduler)invokeMethod(oi.getObjectName(), "getJRunService", null, new String[0]);
            }
        }

        if (scheduler != null) {
            // status 3: started
            if (scheduler.getStatus() == 3) {
                scheduler.scheduleFromNow(runnable, msFromNow);
            }
            else {
                throw new ServiceException(RB.getString(this, "ServiceAdapter.ServiceNotStarted", ServiceAdapter.SCHEDULER_SERVICE));
            }
        }
        else {
            throw new ServiceException(RB.getString(this, "ServiceAdapter.ServiceNotAvailable", ServiceAdapter.SCHEDULER_SERVICE));
        }
    }

    /**
     * Unschedules a Runnable previously scheduled by the scheduleRunnable method.
     *
     * @param runnable object to be unscheduled
     */
    public void unscheduleRunnable(Runnable runnable) throws Exception {

        // The cached scheduler is cancelled first, so that cancel takes effect even if the status
        // check below then throws. With a cached scheduler, cancel runs twice.
        if (scheduler != null ){
            scheduler.cancel(runnable);
        }

        ObjectInstance oi = findObjectInstance(ServiceAdapter.SCHEDULER_SERVICE, true);
        // The scheduler MBean must be registered and started, or this call throws even after the
        // local cancel.
        Integer ready = (Integer) invokeMethod(oi.getObjectName(), "getStatus", null, null);
        // status 3: started
        if (ready.intValue() != 3) {
            throw new ServiceException(RB.getString(this, "ServiceAdapter.ServiceNotStarted", ServiceAdapter.SCHEDULER_SERVICE));
        }

        Object[] params = {runnable};
        String[] types = {"java.lang.Runnable"};
        invokeMethod(oi.getObjectName(), "cancel", params, types);
    }


    /**
     * Get the jndiBindable flag
     */
    public boolean getBindToJNDI() {
        return jndiBindable;
    }

    /**
     * Set the jndiBindable flag.
     * If true, then on successful startup the service will be bound to JNDI
     */
    public void setBindToJNDI(boolean b) {
        jndiBindable = b;
    }

    /**
     * Returns the currently configured logger, order of precedence looks as follows
     *
     * If LoggerService is running returns that service
     * If no logger is found the defaultLogger from LoggerService is returned
     */
    public Logger getLogger() {

        // The cache is used only while this service is started, the logger is under 3000 ms old,
        // and a LoggerService logger was found. A logger fetched at t=1000 is reused until t=3999.
        // findObjectInstance() does not call getLogger(), so this cannot recurse.
        long now = System.currentTimeMillis();
        // status 3: started
        if (getStatus() == 3 &&
            (now - lastLoggerTime) < LOGGER_CACHE_TIME &&
             lastLogger != null) {
            return lastLogger;
        }

        Logger logger = null;
        ObjectInstance oi = findObjectInstance("LoggerService");

        if(oi != null) {
            try {
                Object o = invokeMethod(oi.getObjectName(), "getLoggerService", null, null);
                if(o instanceof Logger) {
                    logger = (Logger)o;
                    // A LoggerService that is not started is treated as absent.
                    if(logger.getStatus() != 3) {
                        logger = null;
                    }
                }
            } catch (Exception ex) {}
        }

        // The timestamp is updated even when no logger was found. Because lastLogger is then null,
        // the failure is not cached and the next call searches again.
        lastLoggerTime = now;
        lastLogger = logger;

        // The default logger is never cached, so a new one is created on each uncached call.
        if(logger == null) {
            logger = LoggerService.createDefaultLogger();
        }

        return logger;
    }

    /**
     * Returns the server properties.
     *
     * @return Returns the properties.
     */
    protected Properties getServerProperties() {
        // Properties are cached only after every query succeeds. A missing JRunServer or an
        // exception leaves them null, and the next call retries. The local "server" hides the
        // MBeanServer field.
        if (serverProperties == null) {
            Properties props = new Properties();
            try {
                ObjectInstance server = findObjectInstance("JRunServer");
                if (server == null) {
                    props = null;
                } else {
                    props.put("jrun.server.name" ,
                              invokeMethod(server.getObjectName(), "getServerName", null, null));
                    props.put("jrun.server.rootdir",
                              invokeMethod(server.getObjectName(), "getServerRootDirectory", null, null));
                    props.put("jrun.rootdir",
                              invokeMethod(server.getObjectName(), "getRootDirectory", null, null));
                    props.put("jrun.name",
                              invokeMethod(server.getObjectName(), "getProductName", null, null));
                    props.put("jrun.version",
                              invokeMethod(server.getObjectName(), "getProductVersion", null, null));
                    props.put("jrun.build",
                              invokeMethod(server.getObjectName(), "getProductBuildNumber", null, null));
                    props.put("jrun.vendor",
                              invokeMethod(server.getObjectName(), "getProductVendorName", null, null));
                    props.put("jrun.vendor.url",
                              invokeMethod(server.getObjectName(), "getProductVendorUrl", null, null));
                    serverProperties = props;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return serverProperties;
    }


    /**
     * Retrieves the service resource manager associated with this
     * service instance.
     */
    public ResourceManager getResourceManager(String name)
    throws Exception {

        ObjectInstance oi = findObjectInstance("ResourceService");

        Object[] params = {name,this};
        // MBeanServer.invoke matches the operation by this signature, so these type names must
        // match createResourceManager's parameters exactly.
        String[] types = {"java.lang.String", "solberel.kernel.ServiceAdapter"};
        ResourceManager rm = (ResourceManager)invokeMethod(oi.getObjectName(), "createResourceManager", params, types);

        return rm ;
    }

    /**
     * Set the parent service.
     *
     * @param pService The parent service.
     */
    public void setParentService(ServiceMBean pService) {
        this.parentService = pService;
    }

    /**
     * Get the parent service.
     *
     * @return Returns the parent service.
     */
    public ServiceMBean getParentService() {
        return this.parentService;
    }

    /**
     * A toString() that reports the service name.
     */
    public String toString() {
        // Calls getName(), which may resolve and cache the name as a side effect.
        return "JRun Service: " + getName() + " [" + super.toString() + "]";
    }

    /**
     * Convience method for JRun naming system facility.
     */
    public Object getJRunService() {
        // Lets JMX callers such as scheduleRunnable() get the service object itself rather than a
        // proxy.
        return this;
    }

    /**
     * Retrieves a metrics instance for tracking this services performance.
     * If the MetricsService is not found, no exception
     * will be thrown and null is simply returned.
     */
    public Metrics createMetrics() {

        // Null when MetricsService is absent, when its result is not a Metrics, or when the invoke
        // fails.
        Metrics metrics = null;
        ObjectInstance oi = findObjectInstance("MetricsService");

        if(oi != null) {
            try {
                Object o = invokeMethod(oi.getObjectName(), "getMetricsService", null, null);
                if(o instanceof Metrics) {
                    metrics = (Metrics)o;
                }
            } catch (Exception ex) {}
        }

        return metrics;
    }
}
