/*
 * Remote clustered interface for sending a serialized session of a web application to a peer,
 * recovering a named server's sessions for a web application, and reporting a port.
 */
package jrun.servlet.session;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.Collection;

import solberel.cluster.ClusterableService;

public interface SessionReplicationServiceRemote extends ClusterableService {
    public void replicate(MarshalledObject jrunSession, String webapp) throws RemoteException;
    public Collection recoverSessions(String serverName, String webapp) throws RemoteException;
    public int getWSPort() throws RemoteException;
}
