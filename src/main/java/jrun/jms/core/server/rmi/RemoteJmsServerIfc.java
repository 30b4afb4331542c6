package jrun.jms.core.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

/**
 * The provider's RMI server, bound in JNDI as JRunJmsServer: clients in other VMs open their
 * connections through it.
 */
public interface RemoteJmsServerIfc extends Remote
{
    /**
     * Opens a connection with no user and no authentication.
     */
    public RemoteJmsServerConnectionIfc createConnection(String clientId)
        throws RemoteException, JMSException;

    /**
     * The user is authenticated before any server connection exists, so a refused login leaves
     * nothing behind.
     */
    public RemoteJmsServerConnectionIfc createConnection(String clientId, String user, String password)
        throws RemoteException, JMSException;
}
