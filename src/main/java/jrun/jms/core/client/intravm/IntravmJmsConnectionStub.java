/*
 * Client-side connection stub that calls straight into a server connection object in the same JVM.
 * `createSession` asks the server connection for a session, wraps it in an `IntravmJmsSessionStub`
 * and sets that stub as the server session's listener, so server deliveries come back through the
 * stub. `close` asks the connection manager to close the connection by client id, whereas
 * `destroy` only drops the reference. After either call, `createSession` and `getConnectionId`
 * would dereference a null delegate.
 */
package jrun.jms.core.client.intravm;

import javax.jms.JMSException;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.server.JmsServerConnection;
import jrun.jms.core.server.JmsServerConnectionManager;
import jrun.jms.core.server.JmsServerSession;

import solberel.util.RB;

public class IntravmJmsConnectionStub
    implements JmsConnectionStubIfc
{
    private JmsServerConnection _delegate = null;

    /**
     * A null server connection is rejected at once, so `_delegate` is non-null until `close` or
     * `destroy`.
     */
    IntravmJmsConnectionStub(JmsServerConnection connection)
        throws JMSException
    {
        if (connection != null)
        {
            _delegate = connection;
        }
        else
        {
            throw new JMSException(RB.getString(this, "jms.core.client.intravm." +
                                                "NullConnectionCannotInstantiate"));
        }
    }

    //-------------------------------------------------------------------------
    // JmsConnectionStubIfc interface implementation
    //-------------------------------------------------------------------------

    public JmsSessionStubIfc createSession(int aknowledge, boolean transacted)
        throws JMSException
    {
        IntravmJmsSessionStub sessionStub = null;

        JmsServerSession session = _delegate.createSession(aknowledge, transacted);
        sessionStub = new IntravmJmsSessionStub(session);
        // The stub is registered before being returned so that asynchronous deliveries from the
        // server session reach its `onMessage`.
        session.setMessageListener(sessionStub);

        return sessionStub;
    }

    public void close()
        throws JMSException
    {
        // The manager closes the connection by client id; the reference is dropped only if that
        // call returns normally.
        JmsServerConnectionManager.instance().closeConnection(_delegate.getClientId());

        _delegate = null;
    }

    public void destroy()
        throws JMSException
    {
        _delegate = null;
    }

    public String getConnectionId()
        throws JMSException
    {
        return _delegate.getConnectionId();
    }

}
