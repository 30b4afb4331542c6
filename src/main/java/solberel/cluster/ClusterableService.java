package solberel.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.rmi.Invocation;

/**
 * A service that can be reached over RMI and replicated across the servers
 * of a cluster. Every stub and skeleton of a clusterable service carries
 * these operations.
 */
public interface ClusterableService extends Remote {

    /**
     * These lookups are remote calls, so each can throw RemoteException.
     */
    public ArrayList getPeers() throws RemoteException;

    public String getRemoteHostIP() throws RemoteException;

    public String getRemoteHostName() throws RemoteException;

    public String getRemoteServerName() throws RemoteException;

    public ServerInfo getServerInfo() throws RemoteException;

    /**
     * The returned invocation carries the outcome. A failure for which
     * ClusterException.isReinvokable holds may be resent to another peer.
     */
    public Invocation invoke(Invocation inv) throws RemoteException;

    public void killRemoteServer() throws RemoteException;

    public int numPeers() throws RemoteException;

    public Remote toStub() throws RemoteException;
}
