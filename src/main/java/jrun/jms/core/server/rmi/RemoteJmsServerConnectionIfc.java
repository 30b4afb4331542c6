/*
 * Declares a client's connection on the server as an RMI interface: it opens sessions, reports its
 * id, closes, and answers ping.
 */
package jrun.jms.core.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

/**
 * A client's connection on the server, reached over RMI.
 */
public interface RemoteJmsServerConnectionIfc extends Remote
{
    public void close() throws RemoteException, JMSException;

    public RemoteJmsServerSessionIfc createSession(int acknowledgeMode, boolean transacted)
        throws RemoteException, JMSException;

    public String getConnectionId() throws RemoteException;

    /**
     * The server implementation's body is empty, so a call that returns only shows the remote
     * object is still reachable.
     */
    public void ping() throws RemoteException;
}
