/*
 * Sets up this server's part of a cluster and keeps a list of the servers known to be in it. init
 * resolves the local IP and sets RMI and cluster-name system properties. When clustering is
 * enabled, it then starts a transient lookup service and records this server as the first member,
 * and any failure there switches clustering off instead of failing init. Property getters fill in
 * defaults lazily: the domain becomes "public", the jar and policy paths sit under the root
 * directory, and the log directory is timestamped under the temporary directory. clusterServers is
 * refilled through the RMI broker's peers whenever it is empty, and updateClusterServers adds or
 * removes single entries as the service adapter gains or loses peers.
 */
package solberel.cluster;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.naming.NamingService;

import solberel.kernel.ConfigurableServicePartition;
import solberel.rmi.RMIBrokerRemote;
import solberel.util.FileUtils;
import solberel.util.NetUtil;
import solberel.util.RB;
import solberel.util.Trace;

public class ClusterManager extends ConfigurableServicePartition 
    implements ClusterManagerMBean, ClusterConstants 
{

    // ==================== Class Variables ===================

    public static boolean              PROCESS_CLUSTERED    = false;

    // ====================== Variables =======================

    private boolean                    enabled              = false;
    /**
     * Lazily built by getClusterManagerJAR as a file URL containing a '!' nested path under the
     * root's lib directory, unless a value is set first.
     */
    private String                     clusterManagerJAR;
    private String                     policy;
    /**
     * destroy deletes this directory when clustering is enabled, so it must not point at anything
     * that has to survive shutdown.
     */
    private String                     logDirectory; 
    /**
     * When clustering is enabled and this is still unset, init fills it with the server root
     * directory plus "/SERVER-INF/temp"; the default log directory is built on top of it.
     */
    private String                     temporaryDirectory;
    /**
     * Defaults to "public" in getClusterDomain. "none" turns off multicast in getJiniConfigArgs,
     * and the adapter maps "none" and "all" to special discovery groups.
     */
    private String                     clusterDomain;

    // List of service URIs that this server wants to use as unicast lookup
    // locators for cluster discovery. 
    private ArrayList                  unicastLocators;

    /**
     * Cached copy of the root directory server property, read on first use by getJRunRoot.
     */
    private String                     root;

    /**
     * Holds ServerInfo entries. Introspection and updateClusterServers both lock on this list
     * itself, and getClusteredServersInfo hands out this same list object rather than a copy.
     */
    private ArrayList                  clusterServers = new ArrayList();
 
    private String                     resolvedLocalIP;


        
    // ==================== Public Methods ====================

    public void init() throws Exception {
        super.init();
        // Resolved once here and used below as the default RMI host name.
        this.resolvedLocalIP = NetUtil.resolveIP(null);
        
        // Only filled in when the property is unset, so a value given on the command line wins.
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", this.resolvedLocalIP);
        }
        
        if ( enabled ) {
            // The cluster name is domain and server joined by '/'; for example, server "s1" in the
            // default domain gives "public/s1".
            System.setProperty("jrun.cluster.server.name", 
                               getClusterDomain() + '/' + getServerName());
            try {
                if (this.temporaryDirectory == null) {
                    // Compute a good default.
                    this.temporaryDirectory = (getServerProperties()
                                               .getProperty("jrun.server.rootdir")
                                               + "/SERVER-INF/temp");
                }
                // A failure in any step of this block lands in the catch, which turns clustering
                // off through setEnabled(false), clearing PROCESS_CLUSTERED too, and logs the
                // error instead of rethrowing it.
                startLookupService();
                ServerInfo si = 
                    new ServerInfo(getServerName(), 
                                   InetAddress.getLocalHost().getHostName());
                // Because this leaves the member list non-empty, the getters below skip
                // introspection until the list is emptied again.
                clusterServers.add(si);
            }
            catch (Exception e) {
                setEnabled(false);
                getLogger().logError(RB.getString(ClusterManager.class,
                                                  "ClusterManager.lookupServiceFailed"), 
                                     e);
            }
        } 
        else {
            // Disabled servers still get a cluster name, under a fixed placeholder domain.
            System.setProperty("jrun.cluster.server.name", 
                               "JRUN_DISABLED_DOMAIN/"+getServerName());
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(ClusterManager.class,
                                                    "ClusterManager.clusteringDisabled"));
            }
        }
        // Set in both branches, including when enabling failed in the catch above.
        status = 1;
    }

    private void startClassServer() throws Exception {
    }
    
    private void startLookupService() throws Exception {
        getLogger().logInfo(RB.getString(ClusterManager.class,
                                         "ClusterManager.lookupServiceStarting"));
        // The lookup service gets the same Jini arguments the adapter later uses for discovery, so
        // both agree on groups and multicast. The security manager is cleared only after the
        // constructor returns.
        new TransientLookup(getJiniConfigArgs());
        System.setSecurityManager(null);
        getLogger().logInfo(RB.getString(ClusterManager.class,
                                         "ClusterManager.lookupServiceStarted"));
    }

    /**
     * The Jini configuration of the lookup service and of the discovery of
     * the clustered services: no file, and overrides. With the domain "none"
     * the servers find each other through their unicast peers alone, and
     * nothing is multicast.
     */
    String[] getJiniConfigArgs() {
        // With domain "public" this becomes the single override
        // com.sun.jini.reggie.initialMemberGroups=new String[]{"public"}, which follows the "-"
        // argument.
        String groups = "com.sun.jini.reggie.initialMemberGroups=new String[]{\"" + getClusterDomain() + "\"}";
        if (!getClusterDomain().equals("none")) {
            return new String[] {"-", groups};
        }
        // For "none", the empty interface list is applied to both the lookup service and
        // LookupDiscovery, so the returned array has four entries.
        String noInterfaces = "multicastInterfaces=new java.net.NetworkInterface[]{}";
        return new String[] {"-", groups, "com.sun.jini.reggie." + noInterfaces,
                             "net.jini.discovery.LookupDiscovery." + noInterfaces};
    }

    public void destroy() throws Exception {
        super.destroy();
        if ( enabled ) {
            // Removes the lookup-service log directory; if none was set yet, getLogDirectory first
            // invents a new timestamped name.
            FileUtils.deleteDirectory(new File(getLogDirectory()));
        }
    }

    /**
     * Tells whether the LookupService is enabled or not.
     * @return <code>boolean</code> true if the LookupService is enabled.
     * false, otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }


    /************************************************
       accessor methods for MAIN instance variables
    *************************************************/

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Also sets the static flag shared by every instance in the process, which
        // ClusterableServiceAdapter.stop reads.
        PROCESS_CLUSTERED = enabled;
    }

    public void setUnicastPeer(String unicastLocator) {
        if (unicastLocators == null) {
            unicastLocators = new ArrayList();
        }
        // Assume the value is the IP#:port or machine-name:port on which
        // some other cluster-member is running.
        if (!unicastLocator.startsWith("jini://")) {
            unicastLocator = "jini://" + unicastLocator;
        }
        unicastLocators.add(unicastLocator);
    }

    public String getUnicastPeer() {
        if (unicastLocators != null) {
            StringBuffer sb = new StringBuffer();
            Iterator i = unicastLocators.iterator();
            while (i.hasNext()) {
                sb.append((String)i.next());
                sb.append(" ");
            }
            return sb.toString();
        }
        else return null;
    }

    // For internal consumption!
    public ArrayList getLocators() {
        // Returns the live list, or null, rather than a copy.
        return unicastLocators;
    }

    public String getClusterManagerJAR() {
        // If building the URL throws, the field stays null and the next call tries again.
        if (this.clusterManagerJAR == null) {
            try {
                String jarClasspath = new File(getJRunRoot() + "/lib/jrun.jar!/reggie.jar").toURL().toString();
                if(Trace.cluster) Trace.trace("jarClasspath="+jarClasspath);
                this.clusterManagerJAR = jarClasspath;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.clusterManagerJAR;
    }

    public void setClusterManagerJAR(String clusterManagerJAR) {
        if(Trace.cluster) Trace.trace("$$$$$$$-CLUSTER-TRACE: Setting clusterManagerJAR to:"+clusterManagerJAR);
        this.clusterManagerJAR = clusterManagerJAR;
    }

    public String getPolicy() {
        if (this.policy == null) {
            // Lazily defaults to a policy file in the root's lib directory.
            this.policy = getJRunRoot() + "/lib/jrun.policy";
        }
        return this.policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getLogDirectory() {
        if (this.logDirectory == null) {
            // The millisecond suffix gives each process its own directory name, and the name is
            // fixed after the first call.
            setLogDirectory(this.temporaryDirectory 
                            + "/JINIClusterLog"
                            + System.currentTimeMillis());
        }
        return this.logDirectory;
    }

    /**
     * Sets the logdirectory to use for the lookup service. If no log directory
     * is specified, a default based on the temporary directory is used.
     * 
     *@param logLocation
     */
    public void setLogDirectory(String logLocation) {
        // Only the parent is created, and only one level deep through mkdir. The log directory
        // itself is left for its user to create.
        File logDirectory = new File(logLocation).getParentFile();
        if (!logDirectory.exists()) {
            logDirectory.mkdir();
        }
        this.logDirectory = logLocation;
    }

    public String getTemporaryDirectory() {
        return this.temporaryDirectory;
    }

    public void setTemporaryDirectory(String temporaryDirectory) {
        this.temporaryDirectory = temporaryDirectory;
    }

    public String getClusterDomain() {
        if (this.clusterDomain == null) {
            // Compute a default
            this.clusterDomain = "public";
        }
        return this.clusterDomain;
    }

    public void setClusterDomain(String clusterDomain) {
        this.clusterDomain = clusterDomain;
    }

    private String getJRunRoot() {
        if (this.root == null) {
            // Read from the server properties on the first call and cached after that.
            this.root = getServerProperties().getProperty("jrun.rootdir");
        }
        return this.root;
    }

    private String getJRunClientDir() {
        return (getJRunRoot() + "/lib/client");
    }

    public ArrayList getClusteredServerNames() {
        // Only introspect cluster-membership information if it was
        // previously unknown.
        ArrayList serverNames = new ArrayList();
        ServerInfo[] sia = null;
        // Introspects only when the list is empty, and does nothing while clustering is disabled.
        if (clusterServers.size() <= 0)
            introspectClusterMembers();

        Iterator iterator = clusterServers.iterator();
        while(iterator.hasNext()) {
            ServerInfo serverinfo = (ServerInfo)iterator.next();
            serverNames.add(serverinfo.getName());
        } 
        return serverNames;
    }

    public ArrayList getClusteredHostAddresses() {

        ArrayList serverHosts = new ArrayList();

        // only introspect cluster-membership information if it is
        // previously unknown.
        if (this.clusterServers.size() <= 0){
            introspectClusterMembers();
         }

        Iterator iterator = this.clusterServers.iterator();
        while(iterator.hasNext()) {
            ServerInfo serverinfo = (ServerInfo)iterator.next();
            String host = serverinfo.getHost();
            // Hosts are deduplicated, so two servers on host "h1" produce a single "h1" entry.
            if ( !serverHosts.contains(host) ) {
                serverHosts.add(host);
            }
        }
        
        return serverHosts;
    }

    public ArrayList getClusteredServersInfo() {
        // Only introspect cluster-membership information if it was
        // previously unknown.
        if (this.clusterServers.size() <= 0)
            introspectClusterMembers();

        // Callers receive the shared list, which later updates keep changing.
        return this.clusterServers;
    }

    private void introspectClusterMembers() {
    	// Leaves the list untouched while clustering is disabled.
    	if (this.enabled) {
    		synchronized (this.clusterServers) {
                // clear the cluster members since we are introspecting. 
                this.clusterServers.clear();
                
                try {
                	RMIBrokerRemote brokerRemote = (RMIBrokerRemote)NamingService.lookupInServerContext("JRunRMIBroker");

                	// Each element of the broker's peer list is treated as a ClusterableService
                	// and asked for its own ServerInfo.
                	List peers = brokerRemote.getPeers();
                	Iterator iterator = peers.iterator();
                	while(iterator.hasNext()) {
                		ClusterableService peer = (ClusterableService)iterator.next();
                		String _unknownHost = RB.getString(this, "ClusterManager.unknownHost");
                		String _unknownName = RB.getString(this, "ClusterManager.unknownServer");
                		String _unknownIP = RB.getString(this, "ClusterManager.unknownIP");
                		// Placeholder built from resource strings. A peer whose getServerInfo
                		// throws is given this same object, so the equals test below leaves that
                		// peer out.
                		ServerInfo _si = new ServerInfo(_unknownName, _unknownHost, _unknownIP);
                		ServerInfo _tempInfo = null;
                		try {
                			_tempInfo = peer.getServerInfo();
                		} catch (Exception re) {
                			getLogger().logError(re);
                			_tempInfo = _si;
                		}
                		// A peer that reports exactly the placeholder's name, host and IP is
                		// skipped as well.
                		if (!_si.equals(_tempInfo)) {
                			this.clusterServers.add(_tempInfo);
                		}
                	}
                } catch (Exception e) {
                	getLogger().logError(RB.getString(this, "ClusterManager.introspectionFailure"), e);
                }
            }
    	}
    	
    }

    /**
     * Called by the adapter when a peer arrives or leaves. A null stub is ignored, and a failed
     * getServerInfo is logged with the list left unchanged. The remote call runs before the lock
     * is taken.
     */
    protected void updateClusterServers(ClusterableService stub, boolean isAdded) 
    {
    	if (stub != null) {
    		ServerInfo si = null;
    		try {
    			si = stub.getServerInfo();
    			synchronized (clusterServers) {
    				if (isAdded) {
    					// The contains check keeps an entry from being added twice for the same
    					// server.
    					if (!clusterServers.contains(si))
    						clusterServers.add(si);
    				} else {
    					clusterServers.remove(si);
    				}
    			}
    		} catch (RemoteException re) {
    			getLogger().logError(re);
    		}
    	}
    }
    
   
}
