/*
 * Exports a server connection over RMI and wraps each session it opens in an RmiJmsServerSession
 * on the same port. It records every such session so close can unexport them after the manager has
 * closed the connection.
 */
package jrun.jms.core.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.jms.JMSException;

import jrun.jms.core.server.JmsServerConnection;
import jrun.jms.core.server.JmsServerConnectionManager;

/**
 * A server connection exported over RMI for a client in another VM.
 */
public class RmiJmsServerConnection extends UnicastRemoteObject implements RemoteJmsServerConnectionIfc
{
    private JmsServerConnection m_delegate;
    private int m_port;
    /**
     * Every session created through this connection; entries are added in createSession and
     * removed only by close.
     */
    private Vector m_sessions = new Vector();

    public RmiJmsServerConnection(JmsServerConnection delegate, int port) throws RemoteException
    {
        super(port);
        m_delegate = delegate;
        m_port = port;
    }

    public void close() throws RemoteException, JMSException
    {
        // Closes the connection in the manager by client id before unexporting anything, so
        // server-side state goes first. Unexporting with force true drops each session even while
        // calls on it are in progress.
        JmsServerConnectionManager.instance().closeConnection(m_delegate.getClientId());
        for (int i = 0; i < m_sessions.size(); i++)
            UnicastRemoteObject.unexportObject((RmiJmsServerSession)m_sessions.elementAt(i), true);
        m_sessions.clear();
        // Unexported last, so the connection stays reachable until all of its sessions are gone.
        UnicastRemoteObject.unexportObject(this, true);
    }

    public RemoteJmsServerSessionIfc createSession(int acknowledgeMode, boolean transacted)
        throws RemoteException, JMSException
    {
        RmiJmsServerSession _session = new RmiJmsServerSession(m_delegate.createSession(acknowledgeMode, transacted),
                                                               m_port);
        m_sessions.add(_session);
        return _session;
    }

    public String getConnectionId() throws RemoteException
    {
        return m_delegate.getConnectionId();
    }

    public void ping() throws RemoteException
    {
    }
}
