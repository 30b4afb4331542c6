/*
 * Publisher bound at creation to one topic. Each publish call hands the message to sendMessage of
 * JmsMessageProducer, either in its two-argument form or with the delivery mode, priority and time
 * to live given by the caller.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class JmsTopicPublisher extends JmsMessageProducer implements TopicPublisher
{
    private JmsTopic m_topic;

    JmsTopicPublisher(JmsTopicSession session, JmsTopic topic) throws JMSException
    {
        super(session);
        m_topic = topic;
    }

    public Topic getTopic() throws JMSException
    {
        return m_topic;
    }

    public void publish(Message message) throws JMSException
    {
        sendMessage(m_topic, message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        sendMessage(m_topic, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException
    {
        // The topic given here replaces m_topic for this one call only; it must be a JmsTopic, or
        // the cast throws ClassCastException.
        sendMessage((JmsTopic)topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        sendMessage((JmsTopic)topic, message, deliveryMode, priority, timeToLive);
    }
}
