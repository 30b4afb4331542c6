package jrun.security;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import solberel.cluster.ClusterManager;
import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.PeerListener;
import solberel.logger.Logger;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Used to cache and retrieve SecurityContext given the SecurityContext key.
 */
public class SecurityContextCache extends ClusterableServiceAdapter implements PeerListener, SecurityContextCacheInterface
{
    /**
     * Synchronized wrapper covers single calls only; iterating the key set requires holding the
     * map lock, as peerAddedEvent does.
     */
    private Map userCache = Collections.synchronizedMap(new HashMap());
    private Logger logger = null;
    public static String OBJECT_NAME = "SecurityContextCache";
    /**
     * Seconds; putLocal multiplies by 1000 for the scheduler, and values of 0 or below mean
     * entries are never scheduled to expire.
     */
    private int userTimeout = 7200; //default to 2 hours before session cache is cleared
    /**
     * Sent to peers so replicated entries are not scheduled for expiry on the receiving side.
     */
    public static final Integer NO_TIMEOUT = new Integer(-1);

    /** Constructor
     * @param userTimeout int
     */
    public SecurityContextCache(int userTimeout){
        this.userTimeout = userTimeout;
    }


    /** Retrieves a context from the user cache given the key.
     * @param key Object
     * @return SecurityContext
     */
    public SecurityContext get(Object key){

        SecurityContext ctx = null;
        DatedSecurityContext dctx  = (DatedSecurityContext)userCache.get(key);
        if (null != dctx) {
            // Marks the entry as used so the scheduled expiry can tell it was accessed;
            // getDatedContext does not set this flag.
            dctx.setAccessed(true);
            ctx = dctx.getContext();
        }

        return ctx;
    }

    /** Retrieves a DatedSecurityContext from the user cache given the key.
     * @param key Object
     * @return DatedSecurityContext
     */
    public DatedSecurityContext getDatedContext(Object key){

       return (DatedSecurityContext)userCache.get(key);
    }

     /** Returns a logger
     * @return Logger
     */
    public Logger getLogger() {

        if (logger == null) {
            logger = super.getLogger();
        }
        return logger;
    }

    /* Upon detection of a new peer, each User Cache entry 
       is sent to the new peer via the remote putAll method. */
    public void peerAddedEvent(ClusterableService peer) {

        ArrayList updates = new ArrayList();

        // The copy is built under the map lock but the remote putAll runs outside it, so a slow
        // peer does not block local cache access.
        synchronized (userCache) {
            Iterator iter = userCache.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                DatedSecurityContext ctx = (DatedSecurityContext)userCache.get(key);

                // Replicas are sent with NO_TIMEOUT, so the new peer keeps them until they are
                // removed explicitly.
                updates.add(new SecurityContextSyncObject(key, ctx.getContext(), NO_TIMEOUT));
            }
        }
        try {
            SecurityContextCacheInterface securityContextCacheRemote =
                    (SecurityContextCacheInterface)peer;
            securityContextCacheRemote.putAll(updates);
        } catch (Exception e) {
            if (getLogger().isWarningEnabled())
                getLogger().logWarning(RB.getString(
                    this, "SecurityContextCache.ErrorPropagating", e.getLocalizedMessage()));
        }
    }


    public void peerRemovedEvent(ClusterableService peer) {

    }

    /** puts a key and SecurityContext to the local cache
     * @param key Object
     * @param jrsc SecurityContext
     */
    public void put(Object key, SecurityContext jrsc) {

        put(key, jrsc, null);
    }

    /**
     * puts a key and SecurityContext to the local cache, but using the timeout specified
     * @param key Object
     * @param jrsc SecurityContext
     * @param timeout Integer
     */
    public void put(Object key, SecurityContext jrsc, Integer timeout) {

        putLocal(key, jrsc, timeout, false);
    }

    /**
     * puts all objects in ids collection to this cache
     * @param ids Collection
     */
    public void putAll(Collection ids) {

        Iterator iter = ids.iterator();
        while(iter.hasNext()) {
            try {
                SecurityContextSyncObject contextSync = (SecurityContextSyncObject)iter.next();
                // Each item is applied separately, so one bad or wrongly typed item is logged and
                // skipped without stopping the rest.
                put(contextSync.getKey(), contextSync.getContext(), contextSync.getTimeout());
            } catch (Exception e) {
                if (getLogger().isWarningEnabled())
                    getLogger().logWarning(RB.getString(
                        this, "SecurityContextCache.ErrorPropagating", e.getLocalizedMessage()));
            }
        }
    }

    private void putLocal(Object key, SecurityContext jrsc, Integer timeout, boolean broadcasted) {

        // A null timeout falls back to the cache default; for example a default of 7200 schedules
        // expiry after 7,200,000 ms.
        int localTimeout = timeout != null ? timeout.intValue() : userTimeout;

        DatedSecurityContext ctx = new DatedSecurityContext(jrsc, key, this, localTimeout, broadcasted);

        if (localTimeout > 0) {
            try {
                 // The expiry is scheduled before the key-presence check, so it is scheduled even
                 // when the put below is skipped.
                 scheduleRunnable(ctx, localTimeout*1000);
            }
            catch (Exception e) {
                getLogger().logError(e);
            }
        }

        // An existing entry is never replaced; a second put for the same key leaves the old
        // context in place.
        if (!userCache.containsKey(key)) {
            userCache.put(key, ctx);
        }
    }


    /** puts a key and SecurityContext to the local cache, with optional replication.
     * @param key Object
     * @param jrsc SecurityContext
     * @param broadcast boolean
     */
    public void put(Object key, SecurityContext jrsc, boolean broadcast) {

        put(key, jrsc, broadcast, null);
    }

    /** puts a key and SecurityContext to the local cache, with optional replication.
     * uses timeout for the local instance.
     * @param key Object
     * @param jrsc SecurityContext
     * @param broadcast boolean
     * @param timeout Integer
     */
    public void put(Object key, SecurityContext jrsc, boolean broadcast, Integer timeout) {

        putLocal (key, jrsc, timeout, broadcast);

        //return if there is no need to broadcast the put
        if (!ClusterManager.PROCESS_CLUSTERED || !broadcast) {
            return;
        }

        try {
            ArrayList peers = getPeers();
            for (int i=0; i<peers.size(); i++) {
                try {
                    SecurityContextCacheInterface peerStub = (SecurityContextCacheInterface)peers.get(i);
                    // Keep from accessing local object directly
                    // Broadcast put request with timeout of -1 (cache forever).
                    if (!peerStub.getRemoteServerName().equals(getServerName())) {
                        // Peers receive NO_TIMEOUT and broadcast is not repeated by them, because
                        // the remote put goes through the non-broadcasting local path.
                        peerStub.put(key, jrsc, NO_TIMEOUT);
                    }
                } catch (Exception e) {
                    if (getLogger().isWarningEnabled())
                        getLogger().logWarning(RB.getString(
                            this, "SecurityContextCache.ErrorPropagating", e.getLocalizedMessage()));
                }
            }
        }
        catch (RemoteException re) {
            if (getLogger().isWarningEnabled())
                getLogger().logWarning(RB.getString(
                    this, "SecurityContextCache.ErrorPropagating", re.getLocalizedMessage()));
        }
    }

    /**
     * removes a key and any associated SecurityContext from the local cache
     * @param key Object
     */
    public void remove(Object key) {
        // Invalidating the removed entry lets its scheduled expiry know the entry is already gone.
        DatedSecurityContext context = (DatedSecurityContext)userCache.remove(key);
        if (context != null) {
            context.invalidate();
        }
    }

    /**
     * removes a key and any associated SecurityContext from the local cache,
     * with optional removal from the peers.
     * @param key Object
     * @param broadcast boolean
     */
    public void remove(Object key, boolean broadcast) {

        // Local removal always happens first, even when broadcasting to peers later fails.
        remove(key);
    
        if (!ClusterManager.PROCESS_CLUSTERED || !broadcast)
            return;

        boolean logWarning = false;
        try {
            ArrayList peers = getPeers();
            for (int i=0; i<peers.size(); i++) {
                try {
                    SecurityContextCacheInterface peerStub = (SecurityContextCacheInterface)peers.get(i);
                    // Keep from accessing local object directly
                    if (!peerStub.getRemoteServerName().equals(getServerName())) {
                        peerStub.remove(key);
                    }
                } catch (Exception e) {
                    if (getLogger().isWarningEnabled())
                        getLogger().logWarning(RB.getString(
                            this, "SecurityContextCache.ErrorPropagating", e.getLocalizedMessage()));
                }
            }
        } catch (RemoteException re) {
                if (getLogger().isWarningEnabled())
                    getLogger().logWarning(RB.getString(
                        this, "SecurityContextCache.ErrorPropagating", re.getLocalizedMessage()));
        }
    }

    /* Adds this instance as a PeerListener if Process Clustering is enabled.  */
    public void start() throws Exception {

        super.start();
        // Only clustered processes listen for new peers, so peerAddedEvent never fires in a
        // standalone process.
        if (ClusterManager.PROCESS_CLUSTERED) {
             addPeerListener(this);
        }
    }


    /** override toString  to list all users in the cache if security tracing is on
     * @return String
     */
    public String toString(){

        if (Trace.security) {
            // The keys are iterated without holding the map lock, so a concurrent put or remove
            // can throw ConcurrentModificationException while tracing.
            Iterator iter = userCache.keySet().iterator();
            StringBuffer users = new StringBuffer("");

            while (iter.hasNext()) {
                users.append(":");
                users.append(iter.next());
            }

            return "SecurityContextCache = " + users;
        }
        return super.toString();
    }
}
