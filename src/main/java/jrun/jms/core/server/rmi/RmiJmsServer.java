/*
 * Exports itself on a given port and, for each createConnection call, gets a new server connection
 * from the connection manager singleton. It wraps that connection in an RmiJmsServerConnection
 * exported on the same port. The three-argument form authenticates first, so if authentication
 * throws, no connection is created.
 */
package jrun.jms.core.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.JMSException;

import jrun.jms.core.server.JmsServerConnectionManager;
import jrun.jms.security.JMSSecurityManager;

/**
 * The provider's RMI server: exported on its port, it opens server connections for clients,
 * authenticating those that give a user.
 */
public class RmiJmsServer extends UnicastRemoteObject implements RemoteJmsServerIfc
{
    /**
     * Passed to every connection, and from there to every session, so all the remote objects this
     * server hands out share its port.
     */
    private int m_port;

    public RmiJmsServer(int port) throws RemoteException
    {
        super(port);
        m_port = port;
    }

    public RemoteJmsServerConnectionIfc createConnection(String clientId)
        throws RemoteException, JMSException
    {
        // With no credentials the manager gets a null user.
        return new RmiJmsServerConnection(JmsServerConnectionManager.instance().createConnection(clientId, null),
                                          m_port);
    }

    public RemoteJmsServerConnectionIfc createConnection(String clientId, String user, String password)
        throws RemoteException, JMSException
    {
        JMSSecurityManager.instance().authenticate(user, password);
        return new RmiJmsServerConnection(JmsServerConnectionManager.instance().createConnection(clientId, user),
                                          m_port);
    }
}
