/*
 * Manages the HTTP sessions of one web application: it creates, looks up, invalidates, persists,
 * swaps out and replicates them, and keeps a holder for each live session in the holders table,
 * keyed by session id. start() must run first. It reads the timeout, persistence, cookie and
 * replication settings from the application's metadata, loads the storage provider, builds the
 * optional LRU table and obtains the id generator, metrics and replication services. While the
 * service runs, the timer calls run(), which writes sessions beyond maxResident out through
 * store(); in immediate-swap mode findSession() reads a missing session back through
 * restoreSession(). stop() saves the in-memory sessions together with a list of their ids, and the
 * first setClassLoader() call reads that list back through restoreSessionState(), which can also
 * pull sessions from replication peers.
 */
package jrun.servlet.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jrun.naming.NamingService;
import jrun.servlet.WebApplication;
import jrun.servlet.WebApplicationService;
import jrun.servlet.metadata.SessionConfigMetaData;
import jrun.servlet.metadata.jrunweb.CookieConfigMetaData;
import jrun.servlet.metadata.jrunweb.InitParamMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.PersistenceConfigMetaData;
import jrun.servlet.metadata.jrunweb.ReplicationConfigMetaData;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.JRun;
import solberel.metrics.Metrics;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Trace;

public class SessionService extends ConfigurableServicePartition
        implements Session, Runnable {

    /**
     * Metric names registered in start(). The first gauge counts every session this service holds
     * and the second counts those in memory. Both are moved by deltas of +1 or -1 as sessions are
     * created, added, swapped or invalidated.
     */
    public static final String SESSION_COUNT    = "sessions";
    public static final String SESSION_IM_COUNT = "sessionsInMem";

    /**
     * Defaults to 1800 s. start() replaces it with the web.xml timeout in minutes times 60, and
     * createSession copies it into each new session.
     */
    private int    maxInactiveIntervalSeconds = 1800;
    /**
     * A negative value makes getCookie skip setMaxAge, so the cookie keeps the servlet API default
     * of lasting until the browser closes.
     */
    private int    cookieMaxAge               = -1;
    private boolean cookieSecure              = false;
    /**
     * When false, getCookieSessionID and getCookie both return null, which leaves URL rewriting as
     * the only way to carry the id.
     */
    private boolean cookieActive              = true;
    private String cookieDomain               = null;
    private String cookieComment              = "JRun Session Tracking Cookie";
    private String cookiePath                 = "/";
    /**
     * Static and not final: setCookieConfig overwrites it with the configured cookie name. A value
     * set by one instance is therefore seen by every instance of this class from the same class
     * loader.
     */
    public static String JSESSIONID           = "JSESSIONID";
    /**
     * Lower-case name used for URL rewriting and query parameters. start() builds sessionPathMatch
     * from it as ";jsessionid=".
     */
    public static final String JSESSIONID_URL = "jsessionid";

    private boolean persistence        = true;
    private String  persistenceClass   = FILE_PERSISTENCE;
    private boolean swapping           = false;
    private boolean immediateSwap      = false;
    /**
     * Target number of entries that run() leaves in the LRU table. start() turns a negative value
     * into 1000, and zero switches on immediateSwap instead of building a table.
     */
    private int     maxResident        = 999999;
    /**
     * Kept in seconds. It is multiplied by 1000 each time the swap timer is scheduled, so the
     * default 10 gives 10000 ms.
     */
    private long    swapInterval       = 10; // seconds
    /**
     * When true, writeSession holds this service's monitor. run(), saveSessionState and
     * restoreSessionState are synchronized on that same object.
     */
    private boolean persistenceSynchronized   = true;

    /**
     * Set only in start() and only when persistence is on. saveSessionState checks it for null
     * before writing anything.
     */
    private SessionStorage  storageProvider;
    /**
     * Makes stop() save sessions at most once per start. start() resets it to false.
     */
    private boolean         persisted   = false;
    /**
     * Makes setClassLoader restore persisted sessions only on its first call.
     */
    boolean                 sessionsRestored = false;

    private SessionReplicationService replicationService;
    /**
     * Names of the servers that receive replicated sessions, filled by getBuddyServers. A "*"
     * entry replaces this set with the configured name list and sets buddyServersStar, after which
     * replicate() and restoreSessionState() skip the membership check.
     */
    private Collection buddyServers = new HashSet();
    private boolean buddyServersStar;
    /**
     * Taken from the replication id service in start() and passed to the id generator for every
     * generated id.
     */
    private String replicationId;
    /**
     * Id suffix built by generateReplicationAppend. replicationAppendDone stays false while any
     * buddy's id is unknown, so createSession rebuilds the suffix for each new id until every id
     * resolves.
     */
    private String replicationAppend;
    private boolean replicationAppendDone = false;

    /**
     * Either "rmi" or "http". setReplicationConfig replaces any other configured value with "rmi".
     */
    private String replicationTransport = "rmi";


    protected WebApplication    webapp;
    protected String            webappName;
    protected SessionIdGenerator sessionIdGenerator;
    protected Metrics           metrics;
    protected int               metricsSessionIndex;
    protected int               metricsSessionIMIndex;
    // mapping of session ids to SessionHolders
    protected Hashtable         holders;
    /**
     * Null unless persistence and swapping are both on and maxResident is non-zero. Each holder
     * stores its index into this table, and -1 means the session is not tracked.
     */
    protected LRUTable          lruTable = null;
    /**
     * Holds ";jsessionid=" once start() has run. getUrlSessionID and encodeURL need it, so they
     * work only after start.
     */
    protected String            sessionPathMatch;
    /**
     * Supplied by setClassLoader and handed to SessionObjectInputStream, so deserialized
     * attributes resolve against the application's classes.
     */
    private ClassLoader         classLoader;

    /**
     * Storage key, and also attribute name, of a pseudo-session that holds the Vector of persisted
     * ids. saveSessionState writes it, and restoreSessionState reads it and then deletes it.
     */
    public static final String  SESSION_PERSIST_LIST_ID =  "session-list";

    /**
     * Chosen by persistence type "file", or by "jdbc" or "database" for the second class. A
     * configured persistence class overrides either one.
     */
    public static final String  FILE_PERSISTENCE =
                                    "jrun.servlet.session.FileSessionStorage";
    public static final String  JDBC_PERSISTENCE =
                                    "jrun.servlet.session.JDBCSessionStorage";

    /**
     * Start of the id suffix. With buddies "*" the suffix is just this text; otherwise each known
     * buddy's replication id follows it.
     */
    private static final String REPLICATION_APPEND = "TR";
    /**
     * restoreSessionState makes up to 10 passes over the peers and sleeps 250 ms after each pass
     * that finds none. In total it waits about 2.5 s, plus the time the calls take.
     */
    private static final int REPLICATION_PEER_SEARCH = 10;
    private static final int REPLICATION_PEER_SLEEP = 250;
    /**
     * The server-wide service found by naming lookup in start(), which supplies the peer list for
     * replicate(). replicationService, set only when replication is configured active, is what
     * decides whether replicate() does anything.
     */
    private SessionReplicationService localReplicationService;

    //------------------------------------------------------
    // ServicePartition overrides
    //------------------------------------------------------

    public void start() throws Exception {
	// Resetting this lets a restarted service save its sessions again in stop().
	persisted = false;
        Object parent = getParentService();
        // The service must sit under a WebApplication; otherwise start throws before any other
        // field is set.
        if (parent == null || !(parent instanceof WebApplication)) {
            throw new Exception(
                    RB.getString(this,
                                 "SessionService.NoWebApplication"));
        }

        webapp = (WebApplication)parent;
        webappName = webapp.getName();

        // try to grab session timeout from web.xml
        SessionConfigMetaData metadata = webapp.getWebAppMetaData().getSessionConfig();            
        // With no session-config or no timeout, the 1800 s default stays. For example, a timeout
        // of 20 minutes becomes 1200 s.
        if (metadata != null) {
            Integer sesInt = metadata.getSessionTimeout();
            if (sesInt != null) {
                // timeout is specified in minutes - convert it to seconds
                int val = sesInt.intValue() * 60;
                setMaxInactiveInterval(val);
            }
        }

        // try to grab metadata from jrun-web.xml for sticky attributes to override
        // web.xml values if they exist.
        JRunWebAppMetaData jrunWebAppMetaData = (JRunWebAppMetaData)webapp.getWebAppMetaData().getJRunMetaData();
        jrun.servlet.metadata.jrunweb.SessionConfigMetaData jrunSessionConfig = jrunWebAppMetaData.getSessionConfigMetaData();
        // Applied after web.xml, so these settings win. Each setter overwrites a field only when
        // its configured value is non-null. setReplicationConfig uses webapp, which is why webapp
        // is assigned earlier.
        if (jrunSessionConfig != null){
            setPersistenceConfig(jrunSessionConfig.getPersistenceConfig());
            setCookieConfig(jrunSessionConfig.getCookieConfig());
            setReplicationConfig(jrunSessionConfig.getReplicationConfig());
        }

        // Swapping settings are normalised here. A negative maxResident falls back to 1000. Zero
        // means no LRU table and every session is swapped immediately. The table gets 10% headroom
        // capped at 2048, e.g. maxResident 500 gives 550, and 5000 gives 2048. A non-positive
        // interval becomes 60 s.
        if (persistence && swapping) {
            if (maxResident < 0) {
                maxResident = 1000;
            }
            if (maxResident != 0) {
                int tableSize = maxResident + (maxResident/10);
                if (tableSize > 2048) {
                    tableSize = 2048;
                }
                lruTable = new LRUTable(tableSize);
            }
            else {
                // With no table, findSession falls back to storage on every lookup miss.
                immediateSwap = true;
            }
            if (swapInterval <= 0) {
                swapInterval = 60;
            }
            // swapInterval stays in seconds; it is converted to milliseconds where the swap timer
            // is scheduled, so the value does not compound across restarts.
        }

        // The provider class is loaded through the thread context class loader and built with its
        // no-argument constructor. Any failure here, including a bad class name or an init error,
        // is logged and rethrown as ServletException, which ends start.
        if (persistence) {
            try {
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(
                        RB.getString(this,
                                     "SessionService.Loading",
                                     persistenceClass));
                }
                Class cls = Class.forName(persistenceClass,
                       true, Thread.currentThread().getContextClassLoader());
                storageProvider = (SessionStorage)cls.newInstance();

                // get init-params if there are any
                PersistenceConfigMetaData persistenceMetaData =
                    jrunSessionConfig == null ? null : jrunSessionConfig.getPersistenceConfig();

                //fall back is to have something to pass to the convert method so it won't blow up.
                Iterator iterator = (persistenceMetaData == null) ? null : persistenceMetaData.getInitParams();
                Properties initProps = InitParamMetaData.convert(iterator);

                // sessions are defaultly stored in the
                // /WEB-INF/sessions/ directory and can be changed with a
                // service attribute called 'path'
                setIfNull(initProps, "path",
                          webapp.getWebAppRoot() + "/WEB-INF/sessions");
                // setIfNull fills only missing keys, so configured init-params win. For example,
                // server "s1" and application "shop" give the default id prefix "s1-shop-".
                setIfNull(initProps, "JDBCSessionTable", "sessions");
                setIfNull(initProps, "JDBCSessionIDPrefix",
                          webapp.getServerName() + "-" + webapp.getName() + "-");
                setIfNull(initProps, "JDBCSessionIDColumn","id");
                setIfNull(initProps, "JDBCSessionDataColumn","sdata");

                // The provider is initialised before the first setClassLoader call can trigger
                // restoreSessionState, which reads from it.
                storageProvider.init(initProps);
            }
            catch (Exception ex) {
                getLogger().logError(ex.getMessage(), ex);
                throw new ServletException(ex);
            }
        }

        // The timer is scheduled only when an LRU table exists. run() reschedules itself at the
        // end of each pass.
        if (lruTable != null) {
            scheduleRunnable(this, swapInterval * 1000);
        }
        // Session ids come from a generator fetched by invoking getSessionIdGenerator on the
        // registered generator service. createSession, isValidId, invalidateSession and
        // unbindAndRemove all depend on it.
        ObjectInstance gen = findObjectInstance("SessionIdGeneratorService", true);
        sessionIdGenerator =
            (SessionIdGenerator)invokeMethod(gen.getObjectName(), "getSessionIdGenerator", null , null);

        // create session table where session ids are keys and session
        // objects are the values.
        holders = new Hashtable();

        // find the MetricsService so that we can report session counts.
        ObjectInstance oi = findObjectInstance("MetricsService");
        // Metrics are optional. Without a MetricsService, metrics stays null, and every later
        // update checks for that. updateMetric takes a delta, as clearSessionMetrics shows, so
        // adding holders.size() from a fresh table adds 0.
        if (oi != null) {
            try {
                Object o = invokeMethod(oi.getObjectName(),"getMetricsService",null,null);
                if (o instanceof Metrics) {
                    metrics = (Metrics)o;
                    // metrics sessionTable session size
                    metricsSessionIndex = metrics.createMetric(SESSION_COUNT);
                    metrics.updateMetric(metricsSessionIndex, holders.size());
                    // metrics sessionTable session in memory size
                    metricsSessionIMIndex = metrics.createMetric(SESSION_IM_COUNT);
                    metrics.updateMetric(metricsSessionIMIndex, holders.size());
                }
            }
            catch (Exception ex) {
                getLogger().logError(ex);
            }
        }

        // A failed lookup is only logged, and localReplicationService stays null.
        try {
            localReplicationService = (SessionReplicationService)
                NamingService.lookupInServerContext("SessionReplicationService");
        } catch (NamingException e) {
            getLogger().logError(e);
        }

        ReplicationIdService replicationService = webapp.getServletEngine().getReplicationIdService();
        replicationId = replicationService.getReplicationId();

        sessionPathMatch = ";" + JSESSIONID_URL + "=";

        // The parent start runs last, once every field this service needs has been set.
        super.start();
    }

    /**
     * True only when persistence and swapping are on and maxResident was 0.
     */
    public boolean isImmediateSwap() {
        return immediateSwap;
    }

    /**
     * Writes the session out to persistent storage.
     */
    public void writeSession(JRunSession session) {
        // Holding this monitor keeps the write from interleaving with run(), saveSessionState or
        // restoreSessionState.
        if (persistenceSynchronized) {
            synchronized (this) {
                writeSession0(session);
            }
        }
        else {
            writeSession0(session);
        }
    }
    
    /**
     * Writes only sessions this service tracks, by looking up the holder by id. store() with
     * keep=true logs a failure as a warning and leaves both the session and the holder state
     * unchanged. On success the attributes have already been passivated and cleared.
     */
    private void writeSession0(JRunSession session) {
        if (session != null) {
            SessionHolder h =
                (SessionHolder)holders.get(session.getId());
            if (h != null) {
                boolean stored = store(h, true);
                if (stored) { 
                    // STATE_SWAPPED is the value run() also sets after a successful swap-out; the
                    // in-memory gauge drops by one to match.
                    h.setState(SessionHolder.STATE_SWAPPED);
                    if (metrics != null) {
                        metrics.updateMetric(metricsSessionIMIndex, -1);
                    }
                }
            }
        }
    }

    /**
     * Method called by timer thread - sessions inactive the longest
     * get 'swapped' to disk
     */
    public synchronized void run() {
        // Called by the timer. When there is no table it returns without rescheduling, so the
        // timer does not run again.
        if (lruTable== null) {
            return;
        }
        // Evicts until the table is back to maxResident; for example, 503 entries with maxResident
        // 500 evicts three sessions. The entry is removed even when store fails, so a session that
        // could not be written stays in memory with LRU id -1, which setMostRecentlyUsed then
        // ignores.
        while (lruTable.size() > maxResident) {
            // This is the same lock that setMostRecentlyUsed takes, so touches cannot reorder the
            // table during one eviction step.
            synchronized (holders) {
                int lruID = lruTable.getLRU();
                String lruSessionID = (String)lruTable.getKey(lruID);
                SessionHolder h =
                    (SessionHolder)holders.get(lruSessionID);
                // store() returns false for a null holder, so a table key without a holder is
                // simply dropped.
                boolean stored = store(h, true);
                if (stored) {
                    h.setState(SessionHolder.STATE_SWAPPED);
                    if (metrics != null) {
                        metrics.updateMetric(metricsSessionIMIndex, -1);
                    }
                 }
                lruTable.remove(lruID);
                if (h != null) {
                    h.setLRUID(-1);
                }
            }
        } 
        // Rescheduling happens only after all evictions, so passes never overlap.
        scheduleRunnable(this, swapInterval * 1000);
    }

    /**
     * Sets a default only when the key is absent, so values already present are never overwritten.
     */
    private void setIfNull(Properties props, String key, String value) {
        String curValue = props.getProperty(key);
        if (curValue == null) {
            props.setProperty(key, value);
        }
    }

    /**
     * Releases the storage provider before the parent is destroyed. The provider is null when
     * persistence was off.
     */
    public void destroy()
    throws Exception {
        if (storageProvider != null) {
            storageProvider.destroy();
        }
        super.destroy();
    }


    /**
     * Looks up each session through findSession and calls its unbindAll. The holders table itself
     * is left unchanged.
     */
    protected void unbindAll() {
        Enumeration myEnum = holders.keys();
        while (myEnum.hasMoreElements()) {
            String name = (String)myEnum.nextElement();
            JRunSession s = (JRunSession)findSession(name);
            s.unbindAll();
        }
    }

    /**
     * The order matters: the type picks a class, then an explicit class overrides it. For example,
     * type "database" with no class gives the JDBC class. An unknown type keeps the current class,
     * and a null swap interval keeps 10 s.
     */
    private void setPersistenceConfig(PersistenceConfigMetaData persistenceConfig){
        if (persistenceConfig != null){
            persistence = getBoolean(persistenceConfig.getActive(), persistence);
            String str = persistenceConfig.getPersistenceType();
            if ("file".equalsIgnoreCase(str)){
                persistenceClass = FILE_PERSISTENCE;
            }else if ("jdbc".equalsIgnoreCase(str) || "database".equalsIgnoreCase(str)){
                persistenceClass = JDBC_PERSISTENCE;
            }
            persistenceClass = getString(persistenceConfig.getPersistenceClass(), persistenceClass);
            swapping = getBoolean(persistenceConfig.getSessionSwapping(), swapping);
            maxResident = getInteger(persistenceConfig.getSessionMaxResident(), maxResident);
            Long longg = persistenceConfig.getSessionSwapInterval();
            if (longg != null){
                swapInterval = longg.longValue();
            }
            persistenceSynchronized = getBoolean(persistenceConfig.getPersistenceSynchronized(), persistenceSynchronized);
        }
    }

    /**
     * Every field keeps its default when the configured value is null. The cookie name goes into
     * the static JSESSIONID, which getCookie and getCookieSessionID read.
     */
    private void setCookieConfig(CookieConfigMetaData cookieConfig){
       if (cookieConfig != null) {
           cookieActive = getBoolean(cookieConfig.getActive(), cookieActive);
           cookieMaxAge = getInteger(cookieConfig.getCookieMaxAge(), cookieMaxAge);
           cookieSecure = getBoolean(cookieConfig.getCookieSecure(), cookieSecure);
           cookieDomain = getString(cookieConfig.getCookieDomain(), cookieDomain);
           cookieComment = getString(cookieConfig.getCookieComment(), cookieComment);
           cookiePath = getString(cookieConfig.getCookiePath(), cookiePath);
           JSESSIONID = getString(cookieConfig.getCookieName(), JSESSIONID);
       }
    }

    /**
     * A null Boolean means "not configured" and yields the current value.
     */
    private boolean getBoolean(Boolean bool, boolean def){
        return bool != null ? bool.booleanValue() : def;
    }

    /**
     * A null Integer means "not configured" and yields the current value.
     */
    private int getInteger(Integer integ, int def){
        return integ != null ? integ.intValue() : def;
    }

    /**
     * A null String means "not configured" and yields the current value.
     */
    private String getString(String str, String def){
        return str != null ? str : def;
    }


    /**
     * Acts only when active is explicitly true. The transport is normalised, so a null value or
     * one such as "jms" becomes "rmi", while "HTTP" is kept because later checks ignore case. An
     * exception while fetching the service or the buddies is logged and start continues.
     */
    private void setReplicationConfig(ReplicationConfigMetaData config) {
        if (config != null) {
            Boolean bool = config.getActive();
            if (bool != null && bool.booleanValue()) {
                replicationTransport = config.getTransport();
                if (replicationTransport == null) {
                    replicationTransport = "rmi";
                }
                if (!replicationTransport.equalsIgnoreCase("rmi")
                    && !replicationTransport.equalsIgnoreCase("http")) {
                    replicationTransport = "rmi";
                }
                try {
                    replicationService =
                        webapp.getServletEngine().getSessionReplicationService();
                    getBuddyServers(config.getBuddyNames());
                } catch (Exception e) {
                    if (getLogger().isErrorEnabled()) {
                        getLogger().logError(RB.getString(this,
                                                          "SessionService.ReplicationFailed"),
                                             e);
                    }
                }
            }
        }
    }

    /**
     * Persisted sessions can only be deserialized with this loader, so the first call triggers the
     * restore. Later calls only replace the loader.
     */
    public void setClassLoader( ClassLoader loader ) {
        classLoader = loader;
        if (!sessionsRestored) {
            sessionsRestored = true;
            restoreSessionState();
        }
    }

    /**
     * Does nothing when persistence is off or no provider was created.
     */
    public synchronized void saveSessionState() {
        if (!persistence || storageProvider == null) {
            return;
        }

        Vector ids = new Vector();
        Enumeration myEnum = holders.keys();
        while (myEnum.hasMoreElements()) {
            String name = (String)myEnum.nextElement();
            SessionHolder holder = (SessionHolder)holders.get(name);
            boolean addToList = false;
            // In-memory sessions are written with keep=false, so a failure is logged as lost.
            // Swapped sessions are already in storage and are only listed. A holder in any other
            // state is left out of the list.
            if (holder.isInMemory()) {
                JRunSession s = (JRunSession)findSession(name);
                addToList = store(name, s, false);
            }
            else if (holder.isSwapped()) {
                addToList = true;
            }
            if (addToList) {
                ids.addElement(name);
            }
            // STATE_INVALID is set on every holder, stored or not, before the table is cleared.
            holder.setState(SessionHolder.STATE_INVALID);
        }

        // The old list entry is deleted quietly first. When no ids were saved, no new list is
        // written, so the next restore finds nothing to recover.
        remove(SESSION_PERSIST_LIST_ID, true);
        if (ids.size() > 0) {
            // The id list travels inside a session object under the same key and attribute name.
            // It goes through the same store path, so restore reads it with the same deserializer.
            JRunSession listSession = new JRunSession(this,
                                                      SESSION_PERSIST_LIST_ID,
                                                      null);
            listSession.setAttribute(SESSION_PERSIST_LIST_ID, ids);
            store(SESSION_PERSIST_LIST_ID, listSession, false);

            getLogger().logInfo(
                RB.getString(this,
                             "SessionService.SessionsPersisted",
                             "" + ids.size()));

        }

        // The table, the LRU table and both gauges are emptied together, so the counts match the
        // now-empty table.
        holders.clear();
        if (lruTable != null) {
            lruTable.removeAll();
        }
        // clear metrics information for sessions
        clearSessionMetrics();
    }

    /**
     * Builds the list while holding this service's monitor. Each entry is whatever findSession
     * returns for a key in holders.
     */
    public synchronized ArrayList getSessions() {
        if (Trace.servlet) {
            Trace.trace("getting sessions for " + webapp.getName());
        }
        // double the table size so we won't have to reallocate in
        // case of google numbers of sessions
        ArrayList sessionList = new ArrayList(holders.size() * 2);
        Enumeration myEnum = holders.keys();
        while (myEnum.hasMoreElements()) {
            String name = (String)myEnum.nextElement();
            JRunSession s = (JRunSession)findSession(name);
            if (Trace.servlet) {
                Trace.trace("adding session " + s.getId() + " to list");
            }
            sessionList.add(s);
        }
        return sessionList;
    }



    /**
     * A null holder yields false without touching storage.
     */
    protected boolean store(SessionHolder h, boolean keep) {
        if (h == null) return false;
        return store(h.getSessionID(), h.getSession(), keep);
    }

    public boolean isReplicationServicePresent() {
        return (replicationService != null);
    }

    /**
     * Replicate this session to the servers we know of to the remote server registry
     * servers.
     */
    public void replicate(HttpSession session){
        // Runs only when replication is configured and the session's changed flag is set. The flag
        // is cleared after every attempt, failed or not, so a session is pushed again only after
        // it changes again.
        if (session == null) {
           return;
        }

        JRunSession jrunSession = (JRunSession)session;
        if (isReplicationServicePresent() && jrunSession.hasStateChanged()) {
           try {
              // clone the list so any updates that are made to the vector does not affect the cloned
              // vector.
              ArrayList _peers = (ArrayList)localReplicationService.getPeers().clone();
              if (_peers != null) {
                 // clone the session in a marshalledobject rep so it is ready to be used later
                 MarshalledObject marshalled = new MarshalledObject(jrunSession);
                 synchronized (_peers) {
                    for (int i = 0; i < _peers.size(); i++) {
                       SessionReplicationServiceRemote currPeer =
                          (SessionReplicationServiceRemote)_peers.get(i);
                       String peerServerName = localReplicationService.getServerName(currPeer);
                       // Skips peers whose name is unknown and this server itself.
                       if (peerServerName == null || getServerName().equals(peerServerName))
                          continue;

                       // If we're using buddies and we're not a buddy, then skip to the next guy
                       if (!buddyServersStar &&
                           (!buddyServers.contains(peerServerName)))
                          continue;

                       if (Trace.servlet) {
                          Trace.trace("Replicating "+jrunSession.getId()+" to "+currPeer.getRemoteServerName());
                       }
                       // Any transport other than "http" uses the peer's remote call. A
                       // RemoteException is logged for that peer only, and the loop moves on to
                       // the next one.
                       if (!replicationTransport.equalsIgnoreCase("http")) {
                          try {
                             // use this transport to do it.
                             currPeer.replicate(marshalled, webappName);
                          } catch (RemoteException rex) {
                             getLogger().logError(RB.getString(this,
                                                               "SessionService.ReplicationFailed"),
                                                  rex);
                          }
                       } else {
                          // use this transport to do it.
                          // first - get remote host
                          String host = currPeer.getRemoteHostIP();
                          int port = currPeer.getWSPort();
                          if (port == -1) {
                             getLogger().logError(RB.getString(this,
                                                               "SessionService.NoRemoteHTTPPort",
                                                               peerServerName));
                          } else {
                             URL u =
                                new URL("http://"+host+":"+port+
                                        ((WebApplicationService)webapp).getContextPath()+
                                        "/JRunSessionReplicationServlet");
                             // then use a HTTP connection to it
                             HttpURLConnection conn = (HttpURLConnection)u.openConnection();
                             conn.setDoInput(true);
                             conn.setDoOutput(true);
                             conn.setRequestProperty("Content-type","application/x-www-form-urlencoded");
                             ReplicableSession rs = new ReplicableSession(marshalled, webappName);
                             // The serialized ReplicableSession is written to the request body
                             // before connect(). A response other than 200 is logged with its
                             // message, and the connection is dropped after each peer.
                             ObjectOutputStream oos = new ObjectOutputStream(conn.getOutputStream());
                             oos.writeObject(rs);
                             oos.close();

                             // then use a HTTP connection to it
                             conn.connect();
                             int resp = conn.getResponseCode();
                             if (resp != HttpURLConnection.HTTP_OK) {
                                String msg = conn.getResponseMessage();
                                getLogger().logError(RB.getString(this,
                                                                  "SessionService.ReplicationFailed"),
                                                     new Exception(msg));
                             }
                             conn.disconnect();
                          }
                       }
                    }
                 }
              }
           } catch (Throwable re) {
              if (getLogger().isErrorEnabled()) {
                 getLogger().logError(RB.getString(this,
                                                   "SessionService.ReplicationFailed"),
                                      re);
              }
           }
           jrunSession.setStateChanged(false);
        }
    }

    /**
     * Writes session to persistent storage.
     * returns true in case of successful persistence
     */
    protected boolean store(String id, Object obj, boolean keep) {
        // Serializes into memory first, so the provider gets a complete stream along with its
        // length. The session is passivated and cleared only after the provider has accepted the
        // bytes, so any failure leaves the attributes intact. keep changes only the log level and
        // message: warning "kept" for true, error "lost" for false. Returns true only on success.
        boolean rc = false;
        ObjectOutputStream out = null;
        ByteArrayInputStream in = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(baos);

            out.writeObject(obj);

            in = new ByteArrayInputStream(baos.toByteArray());

            storageProvider.store(id, in, baos.size());

            // unbind session attributes
            if (obj instanceof JRunSession) {
                // Listeners are notified after the bytes are stored and before clear(). They see
                // the session with its attributes still present, while the stored copy holds the
                // state from before the notification.
                JRunSession session = (JRunSession)obj;

                // call sessionWillPassivate method on any session
                // attributes that want this notification
                notifyWillPassivate(session);

                // remove all session attributes and metadata
                session.clear();
            }
            rc = true;
        }
        catch (NotSerializableException ex) {
            if (keep) {
                getLogger().logWarning(
                    RB.getString(this,
                                 "SessionService.SessionNotSerializable-Kept",
                                 id));
            }
            else {
               getLogger().logError(
                   RB.getString(this,
                                "SessionService.SessionNotSerializable-Lost",
                                id));
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(ex.getMessage(), ex);
            }
        }
        catch (Exception ex) {
            if (keep) {
                getLogger().logWarning(
                    RB.getString(this,
                                 "SessionService.SessionIOException-Kept",
                                 id), ex);
            }
            else {
                getLogger().logError(
                    RB.getString(this,
                                 "SessionService.SessionIOException-Lost",
                                 id), ex);
            }
        }
        finally {
            // Both streams are closed on every path, and errors from closing are ignored.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex) { }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ex) { }
            }
        }
        return rc;
    }

    /**
     * Notifies only attributes that implement HttpSessionActivationListener. One event object is
     * created lazily and shared among them, so none is created when no attribute qualifies.
     */
    protected void notifyWillPassivate(HttpSession session) {
        Enumeration myEnum = session.getAttributeNames();
        if (myEnum != null) {
            HttpSessionEvent event = null;
            while (myEnum.hasMoreElements()) {
                String name = (String)myEnum.nextElement();
                Object o = session.getAttribute(name);
                if (o != null
                    && o instanceof HttpSessionActivationListener) {
                    if (event == null) {
                        event = new HttpSessionEvent(session);
                    }
                    ((HttpSessionActivationListener)o)
                        .sessionWillPassivate(event);
                }
            }
        }
    }

    /**
     * The activation counterpart of notifyWillPassivate. restoreSession calls it after the session
     * has been registered.
     */
    protected void notifyDidActivate(HttpSession session) {
        Enumeration myEnum = session.getAttributeNames();
        if (myEnum != null) {
            HttpSessionEvent event = null;
            while (myEnum.hasMoreElements()) {
                String name = (String)myEnum.nextElement();
                Object o = session.getAttribute(name);
                if (o != null
                    && o instanceof HttpSessionActivationListener) {
                    if (event == null) {
                        event = new HttpSessionEvent(session);
                    }
                    ((HttpSessionActivationListener)o)
                        .sessionDidActivate(event);
                }
            }
        }
    }

    /**
     * Subtracts each gauge's current value so it reads 0; for example, 42 is updated by -42.
     */
    protected void clearSessionMetrics() {
        // clear metrics information for sessions
        if (metrics != null) {
            // subtract old size from metrics total
            metrics.updateMetric(metricsSessionIndex,
                                     -metrics.getMetric(metricsSessionIndex));
            // subtract old size from metrics total
            metrics.updateMetric(metricsSessionIMIndex,
                                     -metrics.getMetric(metricsSessionIMIndex));
        }
    }
    
    /**
     * The list is read with quiet=true, so a missing list logs nothing. It is deleted at once so
     * it cannot be replayed. Each id then goes through restoreSession, which reads, registers and
     * activates the session.
     */
    public synchronized void restoreSessionState() {
        if (persistence) {
            // read list of sessions from file
            JRunSession listSession = 
                retrieve(null, SESSION_PERSIST_LIST_ID, true);
            remove(SESSION_PERSIST_LIST_ID, true);
            if (listSession != null) {
                Vector ids =
                    (Vector)listSession.getAttribute(SESSION_PERSIST_LIST_ID);
                // A list entry without the attribute returns here, before the purge and before
                // buddy recovery.
                if (ids == null) {
                    return;
                }
                getLogger().logInfo(
                    RB.getString(this,
                                 "SessionService.RecoveringSessions",
                                 "" + ids.size()));
    
                // restore each session in the list
                for (int i=0; i<ids.size(); i++) {
                    String id = (String)ids.elementAt(i);
                    restoreSession(id);
                }
            }
            try {
                // The purge runs after the restore, and a failure is only logged as a warning.
                storageProvider.purge();
            }
            catch (Exception ex) {
                getLogger().logWarning(ex);
            }
        }
        // check for sessions from buddies
        if (replicationService != null) {
            try {
                SessionReplicationServiceRemote remote =
                    (SessionReplicationServiceRemote)
                        NamingService.lookupInServerContext("SessionReplicationService");
                SessionReplicationServiceRemote currPeer;
                boolean recoveredSessions = false;
                for (int i = 1; i <= REPLICATION_PEER_SEARCH; i++) {
                    if (Trace.servlet) {
                        Trace.trace("Attempt "+i+" at finding valid replication peer");
                    }
                    ArrayList _peers = remote.getPeers();
                    if (_peers != null) {
                        synchronized(_peers) {
                            for (int j = 0; j < _peers.size(); j++) {
                                currPeer = (SessionReplicationServiceRemote)_peers.get(j);
                                String serverName = currPeer.getRemoteServerName();
                                if (serverName == null ||
                                    serverName.equals(JRun.getServerName())) {
                                    continue;
                                }
                                // If we're using buddies and we're not a buddy, then skip to the next guy
                                if (buddyServersStar ||
                                       (buddyServers.contains(serverName))) {
                                    // found a valid peer, get the sessions
                                    Collection rSessions = currPeer.recoverSessions(JRun.getServerName(),
                                                                                    webappName);
                                    Iterator iter = rSessions.iterator();
                                    while (iter.hasNext()) {
                                        JRunSession session = (JRunSession)iter.next();
                                        addSession(session);
                                    }
                                    recoveredSessions = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (recoveredSessions) {
                        break;
                    }
                    // did not find session yet, pause and try again
                    try {
                        // An interrupt is ignored, and the next pass still runs.
                        Thread.sleep(REPLICATION_PEER_SLEEP);
                    } catch (InterruptedException ie) {
                    }
                }
                // Reached after all 10 passes found no buddy.
                if (!recoveredSessions) {
                    // problem, can't find valid servers for this server which
                    // is configured for session replication
                    getLogger()
                        .logWarning(RB.getString(this,
                                                 "SessionService.NoValidReplicationPeer"));
                }
            } catch(Exception e) {
                // Sessions already added stay registered even when a later peer call throws.
                getLogger().logError(e);
            }
        }
    }

    public void stop() throws Exception {
        // The save runs once per start and before unbinding, while holders still lists the
        // sessions.
        if (persistence && persisted == false) {
            saveSessionState();
	    persisted = true;
        }
        // unbind every session and release its id.
        unbindAndRemove();
        super.stop();
    }

    /**
     * Calls unbindAll on each registered session and releases its id from the generator.
     */
    protected void unbindAndRemove() {
        Enumeration myEnum = holders.keys();
        while (myEnum.hasMoreElements()) {
            String name = (String)myEnum.nextElement();
            JRunSession s = (JRunSession)findSession(name);
            s.unbindAll();
            String id = s.getId();
            sessionIdGenerator.removeSessionId(id);
        }
    }


    /**
     * Failures are logged rather than thrown. A failed reschedule inside run() therefore ends
     * swapping, with only the log entry to show it.
     */
    public void scheduleRunnable(Runnable runnable, long msFromNow) {
        try {
            super.scheduleRunnable(runnable, msFromNow);
        }
        catch (Exception ex) {
            getLogger().logError(ex);
        }
    }

    /**
     * Failures are logged rather than thrown.
     */
    public void unscheduleRunnable(Runnable runnable) {
        try {
            super.unscheduleRunnable(runnable);
        }
        catch (Exception ex) {
            getLogger().logError(ex);
        }
    }


    //------------------------------------------------------
    // Public Methods - Session interface
    //------------------------------------------------------


    public void invalidateSession(String id) {
        // subtract from session's gauge --- if session is swapped to disk,
        // (or BAD! from a different server in the same WebApp)
        // then this skews upwards giving us an incorrect guage.
        if (metrics != null) {
            metrics.updateMetric(metricsSessionIndex, -1);
            metrics.updateMetric(metricsSessionIMIndex, -1);
        }
        // The LRU entry goes before the holder, so the table keeps no key without a holder. The id
        // is then released from the generator and the holder removed.
        if (lruTable != null) {
            SessionHolder h = (SessionHolder)holders.get(id);
            if (h != null) {
                lruTable.remove(h.getLRUID());
            }
        }
        sessionIdGenerator.removeSessionId(id);
        SessionHolder holder = (SessionHolder)holders.remove(id);
    }

    /**
     * n is a delta added to the in-memory gauge, for example -1 when one session leaves memory.
     */
    public void updateInMemoryCount(int n) {
        if (metrics != null) {
            metrics.updateMetric(metricsSessionIMIndex, n);
        }
    }

    /**
     * An id of -1 belongs to a session that is untracked or already evicted, and is ignored. The
     * holders lock is the same one run() takes.
     */
    public void setMostRecentlyUsed(int id) {
        if (lruTable != null && id != -1) {
            synchronized (holders) {
                lruTable.touch(id);
            }
        }
    }

    public Session getSessionService() {
        return this;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveIntervalSeconds;
    }

    /**
     * Affects only sessions created afterwards; existing sessions keep their own interval.
     */
    public void setMaxInactiveInterval(int seconds) {
        maxInactiveIntervalSeconds = seconds;
    }

    public boolean getCookieActive() {
        return cookieActive;
    }

    public String getUrlSessionID(HttpServletRequest request) {

        // short-circuit methods that need a session id
        // if possible
        String urlId = null;

        // only check URL if accessing by URL
        // if the URI string is prepended with ;jsessionid=<string>

        String uri = request.getRequestURI();
        // Requires index > 0, so a match at position 0 is ignored. For example,
        // "/app/cart;jsessionid=abc;x=1" yields "abc", and with no later ';' the id runs to the
        // end of the URI.
        int index = uri.indexOf(sessionPathMatch);
        if (index > 0) {
            String id = uri
                .substring(index + sessionPathMatch.length());
            index = id.indexOf(';');
            if (index < 0) {
                index = id.length();
            }
            urlId = id.substring(0, index);
        }

        // if the sessionID isn't in the URI, then check the query string
        if (urlId == null) {
            // Posts with content type x-www-form-urlencoded might
            // use the body of the content as the sessionID like this:
            // jsessionid=<some type of session id>
            // so don't call getParameter - which will invoke
            // getParameterBody and mess up the contents if it is later
            // used to find URL parameters

            // also, checking Content Types seems to be more like testing
            // for equality rather than checking for contains() so
            // check for exact Content Type
            String method = request.getMethod();
            String contentType = StringUtils.stripParamsFromHeader(request.getContentType());
            // The query is consulted unless the request is a POST or PUT with the exact form type.
            // A GET or a POST of another type reads the parameter; a form POST leaves urlId null.
            if (!(method.equalsIgnoreCase("POST") ||
                  method.equalsIgnoreCase("PUT")) ||
                (contentType == null) ||
                (!"application/x-www-form-urlencoded".equalsIgnoreCase(contentType))) {
                urlId = request.getParameter(JSESSIONID_URL);
            }
        }
        return urlId;
    }
    
    /**
     * Takes the first cookie whose name matches JSESSIONID, ignoring case.
     */
    public String getCookieSessionID(HttpServletRequest request) {
        if (!getCookieActive()) {
            return null;
        }
        Cookie[] cookies = request.getCookies();
        String cookieId = null;
        if (cookies != null) {
            for (int i=0; i<cookies.length; i++) {
                if (cookies[i].getName()
                    .equalsIgnoreCase(JSESSIONID)) {

                    cookieId = cookies[i].getValue();
                    break;
                }
            }
        }
        // strip surrounding quotes from the cookie value
        if (cookieId != null && 
            cookieId.startsWith("\"") &&
            cookieId.endsWith("\"")) {
            // For example, the cookie value "\"abc\"" becomes "abc".
            cookieId = cookieId.substring(1, cookieId.length() - 1);
        }
        return cookieId;
    }
    
    /**
     * A hit returns the holder's session. A miss returns null unless immediateSwap is on: then the
     * table is checked again under this service's monitor and the session is restored from
     * storage. The result is null if storage does not have it either.
     */
    public HttpSession findSession(String sessionId) {
        SessionHolder h = (SessionHolder)holders.get(sessionId);
        HttpSession s = null;
        if (h != null) {
            s = h.getSession();
        }
        else {
            if (immediateSwap) {
                // Active session is not in memory - restore it
                // to memory. We only restore to memory if all session
                // manipulation occurs immediately and synchronously
                // with the code above
                synchronized (this) {
                    // possible that another thread already brought the
                    // session into memory
                    h = (SessionHolder)holders.get(sessionId);
                    if (h != null) {
                        s = h.getSession();
                    }
                    else {
                        s = restoreSession(sessionId);
                    }
                }
            }
        }
        return s;
    }

    /**
     * Validity is decided only by the id generator, not by whether a session exists.
     */
    public boolean isValidId(String sessionId) {
        return sessionIdGenerator.isValidSessionId(sessionId);
    }


    /**
     * For a fixed buddy list the suffix is REPLICATION_APPEND followed by each buddy's id, in set
     * order. This server's own name is in the set too, so its id is included when the map has one.
     * For example, ids "03" and "07" give "TR0307"; if one id is missing the result is "TR03" and
     * the done flag stays false.
     */
    private void generateReplicationAppend(ReplicationIdService replicationService) {
        if (buddyServersStar) {
            replicationAppend = REPLICATION_APPEND;
            replicationAppendDone = true;
        } else {
            Map idMap = replicationService.getIdMap(buddyServers);
            StringBuffer sb = new StringBuffer();
            sb.append(REPLICATION_APPEND);
            Iterator iterator = buddyServers.iterator();
            boolean repDone = true;
            while (iterator.hasNext()) {
                String serverName = (String)iterator.next();
                String serverId = (String)idMap.get(serverName);
                if (serverId == null) {
                    repDone = false;
                } else {
                    sb.append(serverId);
                }
            }
            replicationAppend = sb.toString();
            replicationAppendDone = repDone;
        }
    }

    /**
     * A null id is generated from replicationId, with the replication suffix only when replication
     * is active. A supplied id is used as is. Listeners are told only after the holder is in the
     * table and the gauges are updated.
     */
    public HttpSession createSession(String id) {
        if (id == null) {
            if (replicationService != null) {
                if (!replicationAppendDone) {
                    generateReplicationAppend(webapp.getServletEngine().getReplicationIdService());
                }
                id = sessionIdGenerator.generateSessionId(replicationId, replicationAppend);
            } else {
                id = sessionIdGenerator.generateSessionId(replicationId, null);
            }
        }
        SessionHolder h = new SessionHolder(this, id);
        JRunSession s = h.getSession();
        s.setMaxInactiveInterval(getMaxInactiveInterval());
        if (lruTable != null) {
            h.setLRUID(lruTable.add(id));
        }
        holders.put(id, h);
        if (metrics != null) {
            metrics.updateMetric(metricsSessionIndex, 1);
            metrics.updateMetric(metricsSessionIMIndex, 1);
        }
        fireSessionCreatedEvent(s);
        return s;
    }

    //------------------------------------------------------------------
    // protected methods
    //------------------------------------------------------------------

    protected JRunSession restoreSession(String id) {
        // Reads with a null holder, so retrieve leaves the stored copy in place. addSession then
        // deletes it quietly and wraps the session in a new holder. A null result is ignored by
        // addSession and returned as null.
        JRunSession session = retrieve(null, id);
        addSession(session);
        if (session != null) {
            notifyDidActivate(session);
        }
        return session;
    }

    /**
     * Deletes any stored copy first, so a stale version cannot be restored later. The session then
     * gets a new holder, this service as its context and an LRU slot, and both gauges go up by
     * one.
     */
    public void addSession(JRunSession session) {
        if (session != null) {
            String id = session.getId();
            if (Trace.servlet) {
                Trace.trace("Adding servlet session with id " +
                            id + " to " + webapp.getName());
            }
            // remove old session first if it is in storage
            remove(id, true);
            SessionHolder h = new SessionHolder(this, session);
            session.setContext(this);
            session.setHolder(h);
            if (lruTable != null) {
                h.setLRUID(lruTable.add(id));
            }
            holders.put(id, h);

            // this needs to be here because session read from disk
            // may have timeout per the old context.
            session.setMaxInactiveInterval(
                session.getMaxInactiveInterval());

            if (metrics != null) {
                metrics.updateMetric(metricsSessionIndex, 1);
                metrics.updateMetric(metricsSessionIMIndex, 1);
            }
        }
    }

    /**
     * The non-quiet form, so a failed removal is logged as a warning.
     */
    protected void remove(String id) {
        remove(id, false);
    }

    /**
     * With quiet set, any failure, including one from the provider call itself, is swallowed.
     */
    protected void remove(String id, boolean quiet) {
        try {
            storageProvider.remove(id);
        }
        catch (Exception ex) {
            if (!quiet) {
                getLogger().logWarning(
                    RB.getString(this,
                                 "SessionService.SessionRemovalIOException",
                                 id), ex);
            }
        }
    }

    /**
     * Reads the holder's own id with errors logged.
     */
    public JRunSession retrieve(SessionHolder h) {
        return retrieve(h, h.getSessionID(), false);
    }

    protected JRunSession retrieve(SessionHolder h, String id) {
        return retrieve(h, id, false);
    }

    /**
     * Deserializes through the class-loader-aware stream and attaches the session to this service
     * and to h. When a holder is given, the session gets an LRU slot and a fresh access time, and
     * after a successful read its stored copy is deleted. Without a holder the stored copy stays.
     * Returns null on any failure.
     */
    protected JRunSession retrieve(SessionHolder h, String id, boolean quiet) {
        JRunSession session = null;
        InputStream in = null;
        try {
            in = storageProvider.retrieve(id);
            // we have to use a class loader friendly stream
            SessionObjectInputStream ois =
                             new SessionObjectInputStream(in, classLoader);

            session = (JRunSession)ois.readObject();

            if (session != null) {
                session.setContext(this);
                session.setHolder(h);
                if (lruTable != null && h != null) {
                    h.setLRUID(lruTable.add(id));
                }
                if (h != null) {
                    h.setLastAccessTime(System.currentTimeMillis());
                    session.setMaxInactiveInterval(
                        session.getMaxInactiveInterval());
                }
            }
        } catch (Exception ex) {
            if (!quiet) {
                // In immediate-swap mode findSession checks storage for any unknown id, so a
                // failed read is logged only at debug level.
                if (immediateSwap) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().logDebug(
                             RB.getString(this,
                                          "SessionService.SessionReadIOException",
                                          id), ex);
                    }
                }
                else {
                    getLogger().logError(
                         RB.getString(this,
                                      "SessionService.SessionReadIOException",
                                      id), ex);
                }
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) { }
            }
        }
        if (session != null && h != null) {
            remove(id);
        }
        return session;
    }

    /**
     * Returns null when cookies are off. The domain is set only when non-empty and the max age
     * only when it is 0 or more; path and secure are always set.
     */
    public Cookie getCookie(String id) {
        Cookie c = null;
        if (getCookieActive()) {
            c = new Cookie(JSESSIONID, id);
            c.setComment(cookieComment);

            String domain = cookieDomain;
            if (domain != null && domain.length() > 0) {
                c.setDomain(domain);
            }
            
            int maxAge = cookieMaxAge;
            if (maxAge >= 0) {
                c.setMaxAge(maxAge);
            }
            
            c.setPath(cookiePath);
            c.setSecure(cookieSecure);
        }
        return c;
    }

    public WebApplication getWebApplication() {
        return webapp;
    }

    /**
     * Listeners are told in registration order, each with the same event.
     */
    public void fireSessionCreatedEvent(HttpSession session) {
        Vector listeners = webapp.getHttpSessionListeners();
        if (listeners != null) {
            HttpSessionEvent event = new HttpSessionEvent(session);
            for (int i = 0; i < listeners.size(); i++) {
                HttpSessionListener l =
                    (HttpSessionListener)listeners.elementAt(i);
                l.sessionCreated(event);

            }
        }
    }

    public void fireSessionDestroyedEvent(HttpSession session) {
        Vector listeners = webapp.getHttpSessionListeners();
        if (listeners != null) {
            HttpSessionEvent event = new HttpSessionEvent(session);
            // Destruction is reported in reverse registration order, mirroring
            // fireSessionCreatedEvent.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                HttpSessionListener l =
                    (HttpSessionListener)listeners.elementAt(i);
                l.sessionDestroyed(event);
            }
        }
    }

    /**
     * Leaves the URL unchanged when there is no id, when it already carries ";jsessionid=", or
     * when it starts with '#'. Otherwise the id goes between the path and the first '?' or '#'.
     * For example, "/a/b?x=1#top" with id "abc" becomes "/a/b;jsessionid=abc?x=1#top".
     */
    public String encodeURL(String url, String id) {
        // no session id, nothing to encode
        if (id == null) {
            return url;
        }
        if (url.indexOf(sessionPathMatch) != -1) {
            // don't encode the sessionID if already there.
            return url;
        }
        // page anchors are stored in "#foo" form so find '#'
        // marker and strip it
        int chapter = url.indexOf('#');
        // A missing '#' is mapped to the length, so chapter is never negative below. With no '?'
        // the split falls at the end of the URL, and the query part stays empty.
        if (chapter == -1) {
            chapter = url.length();
        }
        else if (chapter == 0) {
            return url;
        }
        int hook = url.indexOf('?');
        String path = url; // start off assuming no query
        String query = ""; // start off assuming no anchor
        int splitAt = -1;

        // NOTE: URLs can have sessionID and query OR sessionID and
        //       anchor OR sessionID,query AND anchor. The below
        //       if...else logic basically looks for the first
        //       occurrence of '?' or '#' and find the path
        //       component
        if (hook < 0) {
            if (chapter > 0) {
                splitAt = chapter;
            }
        }
        else {
            if (chapter < 0) {
                splitAt = hook;
            }
            else {
                // both occur, find smaller number
                splitAt = hook;
                // Both markers were found, so the split is at whichever comes first; "/p#s?q"
                // splits at the '#'.
                if (chapter < hook) {
                    splitAt = chapter;
                }
            }
        }
        if (splitAt != -1) {
            path = url.substring(0, splitAt);
            query = url.substring(splitAt);
        }
        StringBuffer sb = new StringBuffer(path);
        sb.append(";");
        sb.append(SessionService.JSESSIONID_URL);
        sb.append("=");
        sb.append(id);
        sb.append(query);
        return sb.toString();
    }

    /**
     * Null entries are skipped and the others trimmed. "*" replaces the set with the raw name list
     * and stops. A comma-separated entry adds one randomly chosen name, excluding this server and
     * names already chosen; for example, "b1, b2" after b1 was chosen always adds b2. A group with
     * no eligible name is logged and skipped. A plain name is added as given.
     */
    private void getBuddyServers(List buddyNames) {
       if (buddyNames == null || buddyNames.size() == 0) {
          // nothing to do, but check to see if we have no buddies yet
       } else {
          Iterator i = buddyNames.iterator();
          while (i.hasNext()) {
             String server = (String)i.next();
             if (server == null) {
                continue;
             }
             server = server.trim();
             if (server.equals("*")) {
                // '*' means all server
                buddyServers = buddyNames;
                buddyServersStar = true;
                break;
             } else if (server.indexOf(",") != -1) {
                // special case - special must select a buddy
                // randomly from a list
                StringTokenizer st = new StringTokenizer(server, ",");
                ArrayList curServers = new ArrayList(st.countTokens() * 2);
                boolean added = false;
                while (st.hasMoreTokens()) {
                   String str = st.nextToken();
                   str = str.trim();
                   // make sure we don't add ourselves or a server twice
                   if (!str.equals(getServerName()) && !buddyServers.contains(str)) {
                      curServers.add(str);
                      added = true;
                   }
                }
                if (!added) {
                   getLogger().logError(RB.getString(this,
                                                     "SessionService.NoValidBuddy",
                                                     server));
                   continue;
                }
                // now select a random buddy from the group to add to the
                // list of buddies.
                buddyServers.add(curServers.get(new Random().nextInt(curServers.size())));
             } else {
                buddyServers.add(server);
             }
          }
       }


       // This server's own name is added unless "*" was used. A set holding only that name means
       // no buddy was found, which is logged as an error.
       if (!buddyServersStar) {
          // add this server since we're replicating.
          buddyServers.add(JRun.getServerName());
          if (buddyServers.size() == 1) {
             getLogger().logError(RB.getString(this,
                                               "SessionService.NoBuddy"));
          }
       }
    }
}
