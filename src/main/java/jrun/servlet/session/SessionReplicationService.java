/*
 * Replicates servlet sessions between cluster peers. A remote caller passes a marshalled session
 * and a web app context to replicate, which unpacks the session under that web app's class loader
 * and either swaps it into the existing session's holder or adds it as new. recoverSessions hands
 * back a web app's current sessions. start fills peerMap from the cluster's current peers before
 * registering this object as peer listener, so the add and remove events then keep the map in
 * step. getServerName reads peer names from that map, and getWSPort caches the WebService port.
 */
package jrun.servlet.session;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.management.ObjectInstance;

import jrun.servlet.ServletEngine;
import jrun.servlet.WebApplication;

import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.PeerListener;
import solberel.util.RB;
import solberel.util.Trace;

public class SessionReplicationService extends ClusterableServiceAdapter implements
SessionReplicationServiceRemote, SessionReplicationServiceMBean, PeerListener {

	private ServletEngine servletEngine;
	/**
	 * Holds -1 until getWSPort first reads the port successfully; after that the cached value is
	 * returned.
	 */
	private int jwsPort = -1;
    /**
     * Maps each peer stub to a ReplicationPeer holding its server name, host IP and web service
     * port; start and the peer events lock on this map while changing it.
     */
    HashMap peerMap = new HashMap();
    
    public SessionReplicationService() {                    
    }

    public void start() throws Exception {
        super.start();
        
        // The lock is held through both the initial fill and the listener registration, so a peer
        // event, which also locks peerMap, waits until the map has been filled.
        synchronized (peerMap) {
            try {
                ArrayList list = getPeers();
                for(int i=0; i < list.size(); i++) {
                	// The inner try logs and skips a peer that fails to answer, so the remaining
                	// peers are still added.
                	try {
                		// Stubs allow us to use the peerMap.get(Stub)
	            		SessionReplicationServiceRemote peer = (SessionReplicationServiceRemote)list.get(i);
	                    String serverName = peer.getRemoteServerName();
	                    String serverIP = peer.getRemoteHostIP();
	                    int serverWSPort = peer.getWSPort();
	                    peerMap.put(peer, new ReplicationPeer(peer, serverName,
	                        serverIP, serverWSPort));
                	}
                	catch (RemoteException rex) {
                        getLogger().logError(rex);
                    }
                }
            }
            catch (RemoteException rex) { 
            	// Reached when getPeers itself fails; the finally block still registers the
            	// listener, so later peers are tracked even if the initial list was lost.
            	getLogger().logError(rex);
            }
            finally {
                //now that the peers have all been added to the map, add the PeerListener
                addPeerListener(this);
            }
        }
    }
    
    public void setServletEngine(ServletEngine servletEngine) {
        this.servletEngine = servletEngine;
    }
    
    /**
     * Returns the port that the WebService instance is running on
     * that can and will be used for RMI communication
     * @return int wsPort
     */
    public int getWSPort() throws RemoteException {
    	// A failed lookup returns -1 without caching it, so the next call tries the lookup again.
    	if (jwsPort != -1) {
    		return jwsPort;
    	}
    	
    	ObjectInstance oi = findObjectInstance("WebService");
    	if (oi == null) {
    		return -1;
    	}
    	try {
			jwsPort = ((Integer)invokeMethod(oi.getObjectName(), "getPort", null, null)).intValue();
			return jwsPort;
    	}
    	catch (Exception ex) {
    		return -1;
    	}
    }

    public void replicate(MarshalledObject jrunSession, String webapp)
    throws RemoteException {
    	if (Trace.servlet) {
    		Trace.trace("Received session for replication to webapp with context of \""
        		+ webapp + "\"");
    	}
    	
        // Sessions that arrive before startup deployments finish are dropped with no error to the
        // sender.
        if (!servletEngine.isServerReady()) {
            if (Trace.servlet) {
                Trace.trace("Server has not finished startup deployments. Returning without replicating the session");
            }
            return;
        }
        
        ClassLoader currClassLoader = Thread.currentThread().getContextClassLoader();
        WebApplication webapplication = null;
        try {
            webapplication = servletEngine.getWebAppByName(webapp);
            if (webapplication != null) {
                // Switching the context class loader lets unmarshalling resolve classes that
                // belong to the web app, such as those of session attributes; the finally block
                // restores the caller's loader.
                Thread.currentThread().setContextClassLoader(webapplication.getWebappClassLoader());
                JRunSession session = (JRunSession)jrunSession.get();
                Session sessionService = webapplication.getSessionService();
                JRunSession foundSession = (JRunSession)sessionService.findSession(session.getId());
                // For a known id the new object replaces the old one inside its holder, so code
                // reaching the session through the holder sees the replicated state.
                if (foundSession != null) {
                	SessionHolder holder = foundSession.getHolder();
                	holder.setSession(session);
                }
                else {
                	sessionService.addSession(session);
                }
            }
        }
        catch (Exception e) {
        	getLogger().logError(e);
        	throw new RemoteException(e.getMessage(), e);
        }
        finally {
            Thread.currentThread().setContextClassLoader(currClassLoader);
        }
        // Checked after the finally block so the class loader is already restored; an unknown
        // context is logged and reported to the sender as a RemoteException.
        if (webapplication == null) {
            String str = RB.getString(this, "SessionReplicationService.NoWebAppForReplication", webapp);
            getLogger().logWarning(str);
            throw new RemoteException(str);
        }
    }

    public Collection recoverSessions(String serverName, String webapp)
    throws RemoteException {    	
    	if (Trace.servlet) {
    		Trace.trace("recovering sessions for replication for server " + serverName + " to webapp with context of \""
                + webapp + "\"");
    	}
    	
    	ArrayList list = null;
    	WebApplication webAppService = null;
    	try {
    		webAppService = servletEngine.getWebAppByName(webapp);
    		if (webAppService != null) {
    			Session sessionService = webAppService.getSessionService();
    			list = sessionService.getSessions();
    		}
        }
        catch (Exception e) {
        	getLogger().logError(e);
        	throw new RemoteException(e.getMessage(), e);
        }
    	// TODO session recovery: can we not use the webAppService to add these sessions back in?
        if (webAppService == null) {
            getLogger().logWarning(RB.getString(this, "SessionReplicationService.NoWebAppForRecovery", webapp));
        	// we're probably still in start up and not finished in adding the webapps
        	list = new ArrayList();
        }
        return list;
    }

    public HashMap getPeerMap(){
    	return this.peerMap;
    }
    
    public void peerAddedEvent(ClusterableService peer) {
    	synchronized (peerMap) {
	        try {
	        	SessionReplicationServiceRemote repPeer = (SessionReplicationServiceRemote)peer;
	            String addedServerName = repPeer.getRemoteServerName();
	            // A repeated event for a stub already in the map keeps the first record.
	            if (peerMap.get(repPeer) == null) {
                    peerMap.put(repPeer, new ReplicationPeer(repPeer, addedServerName,
                        repPeer.getRemoteHostIP(), repPeer.getWSPort()));
                }	            
	        }
	        catch (Exception ex) {
	            getLogger().logError(ex);
	        }
    	}
    }
        
    public void peerRemovedEvent(ClusterableService peer)
    {
    	synchronized (peerMap) {
    		try {
    			SessionReplicationServiceRemote repPeer = (SessionReplicationServiceRemote)peer;
	    		// Removed before any call to the peer, which may be down.
	    		peerMap.remove(repPeer);	    		
	    		repPeer.getRemoteServerName();
    		}
    		catch (Exception ex) {
	            getLogger().logError(ex);
	        }
    	}
    }
    
    
    public String getServerName(Object stubObj) {
    	String serverName = "";
    	// Looked up without the lock; a stub not in the map, for example one already removed by
    	// peerRemovedEvent, yields the empty string.
    	ReplicationPeer repPeer = (ReplicationPeer)this.peerMap.get(stubObj);
    	if (repPeer != null) {
    		serverName = repPeer.serverName;
    	}
    	return serverName;
    }
}
