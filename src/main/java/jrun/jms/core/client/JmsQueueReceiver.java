/*
 * Queue-bound message consumer that adds a queue to the base consumer's receive and listener
 * logic. Construction fails on a null queue. Close first unregisters the receiver from its queue
 * session, while destroy only drops the queue reference, without unregistering.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import solberel.util.RB;

public class JmsQueueReceiver extends JmsMessageConsumer
    implements QueueReceiver {

    JmsQueueReceiver(JmsSession session, long clientId, JmsQueue queue,
                     String selector)
    throws JMSException {

        super(session, clientId, selector);

        if (queue != null)
            _queue = queue;
        else
            throw new JMSException(RB.getString(
               this, "jms.qreceiver.CannotConstructNullQueue"));
    }

    public Queue getQueue()
    throws JMSException
    {
        return _queue;
    }

    public JmsDestination getJmsDestination() {
        return _queue;
    }
    
    public void close()
    throws JMSException {
        // Checked first because the base close clears the session reference; a second close does
        // nothing.
        if (!isClosed()) {
            // Remove this receiver from the session's array
            ((JmsQueueSession)_session).removeReceiver(this);
            super.close();
        }
    }

    public synchronized void destroy()
    throws JMSException {
        _queue = null;
        super.destroy();
    }

    private JmsQueue _queue = null;

}
