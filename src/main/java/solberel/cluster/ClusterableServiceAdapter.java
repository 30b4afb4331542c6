/*
 * Exports a service as an RMI remote object and, while clustering is enabled, registers it with
 * Jini lookup services and tracks other services of the same remote type as peers. init exports
 * the object and puts its own stub into myPeers. start turns the cluster manager's domain and
 * unicast settings into discovery groups and locators, joins the lookup services, and opens a
 * lookup cache that reports to a ClusterListener. stop and destroy take these down again. addPeer
 * and removePeer keep myPeers, the registered PeerListeners and the cluster manager's member list
 * in step. invoke runs incoming calls by reflection and attaches the known peers to each
 * invocation.
 */
package solberel.cluster;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import jrun.naming.ContextManager;
import jrun.naming.NamingService;
import jrun.security.JRunClientSecurityContext;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.JRun;
import solberel.kernel.NetAccessController;
import solberel.rmi.Invocation;
import solberel.rmi.InvocationAlgorithm;
import solberel.util.MethodUtils;
import solberel.util.NetUtil;
import solberel.util.RB;
import solberel.util.Trace;

import net.jini.config.ConfigurationProvider;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lookup.JoinManager;
import net.jini.lookup.ServiceDiscoveryManager;

/**
 * Implements the ClusterableService interface.
 */
public class ClusterableServiceAdapter
    extends ConfigurableServicePartition
    implements ClusterableService, ClusterableServiceAdapterMBean, ClusterConstants {

    // ==================== Class Variables ===================

    // ====================== Variables =======================
    protected ClusterAlgorithm  defaultAlgorithm;

    /**
     * Holds this service's own stub from init plus the stubs of accepted peers. getPeers returns
     * this live list.
     */
    protected ArrayList         myPeers;
    /**
     * Filled lazily by toStub and reused after that.
     */
    protected Remote            myStub;
    protected String            myHost;
    protected String		myIP;
    /**
     * Zero lets RMI pick an anonymous port at export time.
     */
    protected int	         	port              = 0;
    protected String            serverSocketFactoryName;
    protected String            clientSocketFactoryName;

    /**
     * Notified after every successful add or remove, outside the myPeers lock.
     */
    private List                peerListeners;

    /**
     * This manager and the three below are created only in start with clustering enabled; stop
     * terminates them.
     */
    private LookupDiscoveryManager lookupMan = null;
    private ClusterListener        clusterListener = null;
    private JoinManager            joinMan = null;
    private ServiceDiscoveryManager serviceDiscoMan = null;
    /**
     * Never changed in this class. When a duplicate server name on another host is found, both
     * that process and this one are shut down.
     */
    private boolean killDuplicates = true;

   // Cache variable. use getClusterManager() to access this.
    private transient ClusterManager clusterManager; // Cache


    public ClusterableServiceAdapter() {
        // Round robin is the default algorithm until setClusterAlgorithm replaces it.
        defaultAlgorithm = new RoundRobinAlgorithm();
        myPeers          = new ArrayList();
        peerListeners    = new ArrayList();
    }
    
    public void addPeerListener(PeerListener listener) {
        // A listener added later gets no events for peers that were added before it.
        peerListeners.add(listener);
    }

    // ==================== Public Methods ====================

    public void init() throws Exception {
        super.init();
        try {
            // Custom socket factories are used only when both class names are set. Each class is
            // loaded by name and built with its no-argument constructor.
            if (serverSocketFactoryName != null && 
                clientSocketFactoryName != null)  {
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(ClusterableServiceAdapter.class,
                                                      "ClusterableServiceAdapter.exportingWithCustomSockets",
                                                      getName()));
                }
                UnicastRemoteObject.exportObject(this, 
                                                 port, 
                                                 (RMIClientSocketFactory)Class.forName(clientSocketFactoryName).newInstance(), 
                                                 (RMIServerSocketFactory)Class.forName(serverSocketFactoryName).newInstance());    
            }
            else {
                // These branches differ only in the debug message; the export below uses the port
                // either way.
                if (port == 0) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().logDebug(RB.getString(ClusterableServiceAdapter.class,
                                                          "ClusterableServiceAdapter.exportingDefaultPort",
                                                          getName()));
                    }
                }
                else if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(ClusterableServiceAdapter.class,
                                                      "ClusterableServiceAdapter.exportingOnCustomPort",
                                                      getName()));
                }
                UnicastRemoteObject.exportObject(this, port);
            }

            // The own stub goes in first, so after a successful init myPeers is never empty and
            // numPeers counts this service too.
            this.myPeers.add(toStub());
        }
        catch (Exception re) {
            getLogger().logError(RB.getString(ClusterableServiceAdapter.class,
                        "ClusterableServiceAdapter.exportFailure", 
                        getName()), 
                                 re); 
            // Rethrown so the failed export also fails init.
            throw re;
        }
    }



    public void start() throws Exception {
        super.start();
        // check the cluster-enabled flag to see if the broker-service should start.
        clusterManager = getClusterManager();
        if (clusterManager.isEnabled()) {
            String[] groups = new String[0];
            String group = clusterManager.getClusterDomain();
            // "none" means no groups (unicast only) and "all" means every group. "public" becomes
            // a one-element array holding an empty group name, and any other domain becomes a
            // single group of that name.
            if (group.equals("none")) {
                groups = DiscoveryGroupManagement.NO_GROUPS;
            }
            else if (group.equals("all")) {
                groups = DiscoveryGroupManagement.ALL_GROUPS;
            }
            else if (group.equals("public")) {
                groups = new String[] { "" };
            }
            else {
                groups = new String[] { group };
            }

            // check for "unicast" configuration elements, if specified.
            LookupLocator [] locators = null;
            ArrayList locList = new ArrayList();
            if (clusterManager.getLocators() != null) {
                Iterator iterator = clusterManager.getLocators().iterator();
                LookupLocator l = null;
                String s;
                while (iterator.hasNext()) {
                    s = (String)iterator.next();
                    try {
                    	l = null;
                    	if ( (s.indexOf(":") != -1) && (s.indexOf("]") != -1) ) {
                    		// have a URI like this  => jini://[fe80::201:6cff:fe0d:9bbe%4]:5665
                     		int index = s.lastIndexOf(":");
                    		String port = s.substring(++index);
                    		index = s.lastIndexOf("[");
                    		String url = "jini://"+s.substring(++index, s.lastIndexOf("]"));
                    		l = new LookupLocator(url, Integer.parseInt(port));
                    	} else {      
                    		l = new LookupLocator(s);
                    	}
                	// Relies on LookupLocator equality, so two spellings of the same locator are
                	// kept once.
                	if ( !locList.contains(l) ) {
                            locList.add(l);
                        }
                    }
                    catch (Exception mfe) {
                        // A bad entry is logged and skipped, and the remaining locators are still
                        // used.
                        getLogger().logError(RB.getString(ClusterableServiceAdapter.class,
                        					"ClusterableServiceAdapter.unicastLocatorBadURL",
											s),											
                                             mfe);
                    }
                }
            }
            locators = (LookupLocator [])locList.toArray(new LookupLocator[0]);

            // Uses the same configuration arguments as the cluster manager's lookup service, so
            // for domain "none" discovery also uses no multicast interfaces.
            this.lookupMan = new LookupDiscoveryManager(groups, locators, null,
                ConfigurationProvider.getInstance(clusterManager.getJiniConfigArgs()));
            this.clusterListener = new ClusterListener(this.lookupMan, this);
            this.lookupMan.addDiscoveryListener(this.clusterListener);
            // Registers the own stub with no attributes. The cluster listener is the JoinManager's
            // ServiceIDListener callback.
            this.joinMan = new JoinManager(toStub(), 
                                           null, 
                                           this.clusterListener, 
                                           this.lookupMan, 
                                           null);
            
            // The template matches any service whose proxy implements all interfaces of this stub,
            // and that includes this service's own registration.
            Class [] types =  toStub().getClass().getInterfaces();
            ServiceTemplate template = new ServiceTemplate(null, 
                                                           types, 
                                                           null);

            this.serviceDiscoMan = new ServiceDiscoveryManager(this.lookupMan, 
                                                               null);
            // The cluster listener is also the cache's listener.
            this.serviceDiscoMan.createLookupCache(template, 
                                                   null, 
                                                   this.clusterListener);
        }
        else {
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(ClusterableServiceAdapter.class,
                                                    "ClusterableServiceAdapter.notClustering",
                                                    getName()));
            }
        }
    }

    public void stop() throws Exception {
        super.stop();
        // Checks the process-wide flag rather than this instance's manager. The managers are
        // terminated in reverse order of creation.
        if (ClusterManager.PROCESS_CLUSTERED) {
            this.serviceDiscoMan.terminate();
            this.joinMan.terminate();
            this.lookupMan.terminate();
        }
    }

    public void destroy() throws Exception {
        super.destroy();
        try {
            // The true argument forces the unexport even if calls are still in progress.
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch (Exception re) {
            getLogger().logError(RB.getString(ClusterableServiceAdapter.class,
                                              "ClusterableServiceAdapter.unexportFailure",
                                              getName()),
                                 re);
            throw re;
        }
    }


    // --------------------------------------------------

    public ClusterAlgorithm getClusterAlgorithm() {
        return this.defaultAlgorithm;
    }

    public void setClusterAlgorithm(ClusterAlgorithm defaultAlgorithm) {
        this.defaultAlgorithm = defaultAlgorithm;
    }

    public void setPort(int n) {
        this.port = n;
    }

    public int getPort() {
        return this.port;
    }

    public void setServerSocketFactoryClass(String n) {
        this.serverSocketFactoryName = n;
    }

    public String getServerSocketFactoryClass() {
        return this.serverSocketFactoryName;
    }

    public void setClientSocketFactoryClass(String n) {
        this.clientSocketFactoryName = n;
    }

    public String getClientSocketFactory() {
        return this.clientSocketFactoryName;
    }

    public ArrayList getPeers() throws RemoteException {
        if(Trace.cluster) Trace.trace(getName()+".getPeers: size = "+ this.myPeers.size());
        return this.myPeers;
    }

    /**
     * Already-known peers are ignored. Peers reported by Jini must pass isValidPeer, and only Jini
     * events are passed on to the cluster manager's member list.
     */
    void addPeer(ClusterableService peer, boolean isJiniEvent) {
        if (!myPeers.contains(peer)) {
            // if this is a jini event and it meets the requirements for a valid peer then add it otherwise ignore it.
            if (isJiniEvent) {
                if (!isValidPeer(peer))
                    return;
            } 

            synchronized (myPeers) {
                myPeers.add(peer); 
                ServerInfo _si = null;
                try {
                  // If the remote info call fails, the peer is still added, just without the log
                  // line.
                  _si = peer.getServerInfo();
                } catch (RemoteException re) {}
                if (_si != null)
                    getLogger().logInfo(RB.getString(ClusterListener.class,
                                                     "ClusterListener.serviceAdded",
                                                     getName(),
                                                     _si.getName(),
                                                     _si.getHost()));
                // Also update the list of cluster servers needed by the ClusterView [introspection usage]
                if (isJiniEvent) {
                    try {
	                    getClusterManager().updateClusterServers(peer, true);
	                } catch (Exception ex) {
	                	if (getLogger().isWarningEnabled()) {
	                    	getLogger().logWarning(RB.getString(this,
	                         		"ClusterManager.FailToUpdateServers",
	                         		ex.getLocalizedMessage()));
	                	}
	                }
                }
            }
            PeerListener peerListener;
            // Listeners are called after the lock is released, in the order they were added.
            for(Iterator it = peerListeners.iterator(); it.hasNext(); ) {
                peerListener = (PeerListener)it.next();
                peerListener.peerAddedEvent(peer);
            }
        }
    }

    void removePeer(ClusterableService stub, boolean isEvent) {
        if(Trace.cluster) Trace.trace("$$$$$$$$$$$$$$$$ entering removePeer: "+ this.myPeers.size());
        // Unknown stubs are ignored, and then no listener is notified.
        if (this.myPeers.contains(stub)) {
            synchronized(this.myPeers) {            
                this.myPeers.remove(stub);
                if(Trace.cluster) Trace.trace("peers remaining: " + this.myPeers.size()); 
                // Also update the list of cluster servers needed by the ClusterView [introspection usage]
                if (isEvent) {
                    // Only event-driven removals update the cluster manager's list, mirroring
                    // addPeer.
                    try {
                    	getClusterManager().updateClusterServers(stub, false);
                    } catch (Exception ex) {
                    			if (getLogger().isWarningEnabled()) {
                    			    getLogger().logWarning(RB.getString(this,
                   		                     "ClusterManager.FailToUpdateServers",
                   		                     ex.getLocalizedMessage()));
                        	}
                    }
                }   
            }
            
            PeerListener peerListener;
            for(Iterator it = peerListeners.iterator(); it.hasNext(); ) {
                peerListener = (PeerListener)it.next();
                peerListener.peerRemovedEvent(stub);
            }
            
        }
    }

    public int numPeers() {
        return myPeers.size();
    }

    public String getRemoteServerName() throws RemoteException
    {
        return getServerName();
    }

    public String getRemoteHostName() throws RemoteException {
        // Cached after the first lookup. If the lookup fails, the error is logged, null is
        // returned, and the next call tries again.
        if (this.myHost == null) {
            try {
                InetAddress thisbox = InetAddress.getLocalHost();
                this.myHost = thisbox.getHostName();
            }
            catch (Exception e) {
                getLogger().logError(e);
            }
        }
        return this.myHost;
    }
    public Remote toStub() throws RemoteException {
        if (this.myStub == null) {
            try {
                // Only works after init has exported this object; before that, the
                // NoSuchObjectException is turned into a RemoteException.
                this.myStub = UnicastRemoteObject.toStub(this);    
            } catch (NoSuchObjectException nse) {
                throw new RemoteException(RB.getString(ClusterableServiceAdapter.class,
                                                       "ClusterableServiceAdapter.noStub",
                                                       getName()));
            }
        }
        return this.myStub;
    }
    
    public void killRemoteServer() throws RemoteException {
    	getLogger().logError(RB.getString(this,
													"ClusterableServiceUdapter.JRunShutDown", 
													getServerName()));
		try {
	        // The exit runs on a scheduled task 100 ms later instead of inside this call, so this
	        // remote method can return to its caller first.
	        scheduleRunnable(
	            new Runnable()
	            {
	                public void run()
	                {
	                    JRun.exit(JRun.NORMAL_EXIT);
	                }
	            },
	            100L);
	    }
	    catch(Exception ex)
	    {
		    getLogger().logError(RB.getString(this,
													"ClusterableServiceUdapter.JRunShutDownFailure", 
													ex));
        }
    }

    /**
     * Returns the IP address of the host this service runs on.
     * @return String the textual represention of the IP address.
     */
    public String getRemoteHostIP() throws RemoteException {
	    if (this.myIP == null) {
			try {
				// Cached after the first resolution. A local UnknownHostException is rethrown as
				// its RMI counterpart so it fits the remote signature.
				this.myIP = NetUtil.resolveIP(null);
				
			} catch( UnknownHostException une) {
				throw new java.rmi.UnknownHostException("localhost", une); 
			}
	    }
	    return this.myIP;
    }
 
    public ServerInfo getServerInfo() throws RemoteException
    {
        // Builds a new ServerInfo on every call from the server name and the cached host name and
        // IP.
        return new ServerInfo(getServerName(), getRemoteHostName(), getRemoteHostIP());
    }

    public Invocation invoke(Invocation inv)
            throws RemoteException
    {
        // Runs before dispatch, so the invocation carries the peer list back even when the call
        // fails.
        addServersToClients(inv);
        Object _oldSecurityId = null;
        try
        {
            if(this instanceof ContextManager)
            {
                // Installs the caller's security id for the call; the finally block puts the
                // previous id back whether the call succeeds or fails.
                _oldSecurityId = ((ContextManager)this).getSecurityId();
                ((ContextManager)this).setSecurityID(inv.getSecurityID());
            }
            // Without arguments the lookup uses zero parameter types; otherwise the types are
            // parsed from the invocation's signature string.
            Class argTypes[] = new Class[0];
            if(inv.getArgs() != null)
                argTypes = MethodUtils.getClassesFromSignature(inv.getSignature());
            // getMethod only finds public methods, matched by name and exact parameter types.
            inv.setMethod(getClass().getMethod(inv.getMethodName(), argTypes));
            inv.setMethodResult(inv.getMethod().invoke(this, inv.getArgs()));
            // Arguments are cleared once the result is stored, so they do not travel back in the
            // returned invocation.
            inv.setArgs(null);
        }
        catch(Exception e)
        {
            // Unwraps reflective failures so the caller sees the method's own exception, not the
            // reflection wrapper.
            if(e instanceof InvocationTargetException)
                inv.setThrowable(((InvocationTargetException)e).getTargetException());
            else
                inv.setThrowable(e);
            // Logged at debug level only when ClusterException treats the throwable as reportable.
            if(ClusterException.isReportable(inv.getThrowable()))
                getLogger().logDebug(inv.getMethodName(), e);
            // Failures are returned inside the invocation rather than thrown to the remote caller.
            return inv;
        }
        finally
        {
        	if(this instanceof ContextManager) {
                ((ContextManager)this).setSecurityID(_oldSecurityId);
           	}
        }
        return inv;
    }

    protected void addServersToClients(Invocation inv)
    {
        // Skipped when the invocation's algorithm is an InvocationAlgorithm. Otherwise every local
        // peer not yet known to the invocation is added to it.
        if(!(inv.getClusterAlgorithm() instanceof InvocationAlgorithm))
        {
            ArrayList invStubs = inv.getKnownServices();
            ClusterableService peer;
            for(Iterator iter = myPeers.iterator(); iter.hasNext(); )
            {
                peer = (ClusterableService)iter.next();
                if(!invStubs.contains(peer))
                    inv.addService(peer);
            }

        }
    }
    
    /**
     * Validate a peer. Test for duplicate server names and test for non-inclusion or exclusion.
     * @param peer
     */
    protected boolean isValidPeer(ClusterableService peer) {
    	// A peer with this server's name on the same host counts as a rejoin and is valid. The
    	// same name on another host is invalid and may shut down both processes. Any other name is
    	// valid only if its IP passes NetAccessController, and a failed remote call makes the peer
    	// invalid.
    	boolean _valid = true;
    	try {
    		ServerInfo _si = peer.getServerInfo();
    		String _currentHost = getRemoteHostName();
    		// test for duplicates.
            if (getServerName().equals(_si.getName())) { 
                _valid = false;
                // For example, server "s1" on "hostA" meeting "s1" from "hostA" again is a rejoin,
                // while "s1" from "hostB" is a name collision.
                if (_currentHost.equals(_si.getHost())) { 
                    //rejoin, all is well but just dont add the peer to the list.
                    _valid = true;
                } else {
                    getLogger().logError(RB.getString(this,
                                    "ClusterableServiceAdapter.DuplicateServer",
                                    getServerName(),
                                    _si.getHost(),
                                    clusterManager.getClusterDomain()));
                    // Kill the remote JRun process because unique name collision...
                    if (killDuplicates) {
	                    try {
	    	                // The remote process is told to exit first. If that call fails, it is
	    	                // logged and this process still schedules its own exit.
	    	                peer.killRemoteServer();
	                    
	                    } catch (java.rmi.RemoteException remote) {
	                    	getLogger().logError(RB.getString(this,
													"ClusterableServiceUdapter.JRunPeerShutDownFailure", 
													getServerName(),
													_si.getHost(),
													clusterManager.getClusterDomain(),
													remote));
	                    } 
	                    killRemoteServer(); 
                    }
                }
            } else if (!(NetAccessController.getInstance().canAccess(_si.getIP()))) {
            	getLogger().logError(RB.getString(this, "ClusterableServiceAdapter.SecurityAlert",
            									_si.getHost()));
            	_valid = false;
            }
    	} catch (java.rmi.RemoteException re) {
    		// An unreachable peer is rejected.
    		_valid = false;
    	}
    	
    	return _valid;
    }	
    
    private ClusterManager getClusterManager() {
        if (clusterManager == null) {
            try {
                String _localName = "JRunServer-Domain/ClusterManager";
                // Looked up by a fixed name in the server naming context. On failure, the error is
                // logged at info level and null is returned, and the next call looks it up again.
                clusterManager = (ClusterManager) NamingService.lookupInServerContext(_localName);
            } catch (NamingException ne) {
                getLogger().logInfo(RB.getString(this, "FailToLocateClusterManager", ne)); 
            }
        }
        return clusterManager;
    }

    private void setClientSecurityId(Object securityId){
        JRunClientSecurityContext.getSecurityID();
        // A null id is replaced by "Anonymous"; the value returned by getSecurityID above is not
        // used.
        if(securityId != null) {
            JRunClientSecurityContext.setSecurityID(securityId);
        }
        else {
            JRunClientSecurityContext.setSecurityID("Anonymous");
        }
    }
}
