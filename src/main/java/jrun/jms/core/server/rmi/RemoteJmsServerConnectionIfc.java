package jrun.jms.core.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * A client's connection on the server, reached over RMI.
 */
public interface RemoteJmsServerConnectionIfc extends Remote
{
    public void close() throws RemoteException, JMSException;

    public RemoteJmsServerSessionIfc createSession(int acknowledgeMode, boolean transacted)
        throws RemoteException, JMSException;

    public void deleteSession(RemoteJmsServerSessionIfc session) throws RemoteException, JMSException;

    public String getConnectionId() throws RemoteException;

    public int getSessionCount() throws RemoteException, JMSException;

    public Enumeration getSessions() throws RemoteException, JMSException;

    public void ping() throws RemoteException;

    public void start() throws RemoteException, JMSException;

    public void stop() throws RemoteException, JMSException;
}
