/*
 * Connection variant that makes queue sessions and registers each one with the connection before
 * returning it, including the session a connection consumer runs on.
 */
package jrun.jms.core.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public class JmsQueueConnection extends JmsConnection implements QueueConnection
{
    JmsQueueConnection(JmsQueueConnectionFactory factory, String id) throws JMSException
    {
        // No credentials; user and password are both passed on as null.
        super(factory, id, null, null);
    }

    JmsQueueConnection(JmsQueueConnectionFactory factory, String id, String user, String password)
        throws JMSException
    {
        super(factory, id, user, password);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkClosed("createQueueSession");
        JmsQueueSession _session = new JmsQueueSession(this, transacted, acknowledgeMode);
        addSession(_session);
        return _session;
    }

    /**
     * Messages of the queue are received by a session of its own and handed to server sessions
     * of the pool.
     */
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        checkClosed("createConnectionConsumer");
        // The consumer gets its own non-transacted, auto-acknowledge session, made through
        // createQueueSession so it is registered with this connection like any other session.
        JmsQueueSession _session = (JmsQueueSession)createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        return new JmsQueueConnectionConsumer(_session, queue, sessionPool, messageSelector, maxMessages);
    }
}
