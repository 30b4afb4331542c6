/*
 * Sender bound to one queue at creation; the overloads either use that queue or a queue given per
 * call, with or without explicit delivery settings, and every one goes through the producer's
 * sendMessage.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class JmsQueueSender extends JmsMessageProducer implements QueueSender
{
    private JmsQueue m_queue;

    JmsQueueSender(JmsQueueSession session, JmsQueue queue)
    {
        super(session);
        m_queue = queue;
    }

    public Queue getQueue() throws JMSException
    {
        checkClosed();
        return m_queue;
    }

    public void send(Message message) throws JMSException
    {
        sendMessage(m_queue, message);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        sendMessage(m_queue, message, deliveryMode, priority, timeToLive);
    }

    public void send(Queue queue, Message message) throws JMSException
    {
        // The queue must be this provider's JmsQueue; a null queue passes the cast and is then
        // rejected by sendMessage.
        sendMessage((JmsQueue)queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        sendMessage((JmsQueue)queue, message, deliveryMode, priority, timeToLive);
    }
}
