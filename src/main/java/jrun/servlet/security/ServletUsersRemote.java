package jrun.servlet.security;

import java.rmi.RemoteException;
import java.util.HashMap;

import solberel.cluster.ClusterableService;

/**
 * A remote interface to add and remove AuthenticatedUsers from
 * a ServletUsers of this process from a remote process.
 * 
 *
 */
public interface ServletUsersRemote extends ClusterableService {
    /**
     * These are invoked on each peer by the JVM where the change happened, and they pass web app
     * names rather than WebApplication objects.
     */
    public void addUserRemote(AuthenticatedUser user, String sessionId)
        throws RemoteException;
    /**
     * Receives the sender's whole sessionId-to-StoredUser map.
     */
    public void addAll(HashMap users) throws RemoteException; // for peerAdded
    public void removeUserRemote(String sessionId)
        throws RemoteException;
    public void removeUserRemote(String sessionId, String webAppName)
        throws RemoteException;
}
