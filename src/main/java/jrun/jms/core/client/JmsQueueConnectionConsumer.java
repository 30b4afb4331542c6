/*
 * Feeds messages from one queue into a server session pool. The constructor creates a receiver on
 * the given session with the selector and registers this consumer as the receiver's listener. Only
 * then does it start the session. Close shuts down the parent consumer first, then closes and
 * drops the session.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;

public class JmsQueueConnectionConsumer extends JmsConnectionConsumer
{
    public JmsQueueConnectionConsumer(JmsQueueSession session,
                                      Queue queue,
                                      ServerSessionPool pool,
                                      String selector,
                                      int maxMessages) throws JMSException {
        super(pool, maxMessages);

        session_ = session;
        selector_ = selector;
        queue_ = queue;

        receiver_ = (JmsQueueReceiver)session_.createReceiver(queue_, selector_);
        receiver_.setMessageListener(this);

        session_.start();
    }

    public void close() throws JMSException
    {
        super.close();

        session_.close();
        // After close, getSession returns null.
        session_ = null;
    }

    JmsSession getSession() {
        return session_;
    }

    private JmsQueueSession session_ = null;
    private Queue queue_ = null;
    private String selector_ = null;
    private JmsQueueReceiver receiver_ = null;
}
