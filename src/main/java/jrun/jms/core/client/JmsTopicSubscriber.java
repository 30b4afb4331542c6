/*
 * Consumer bound to one topic, carrying the noLocal flag and an optional durable subscription
 * name. A non-null, non-empty name is what makes it durable. Closing it deregisters it through its
 * owning `JmsTopicSession` before the base consumer closes.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import solberel.util.RB;

public class JmsTopicSubscriber
    extends JmsMessageConsumer
    implements TopicSubscriber
{
    private JmsTopic  _topic = null;
    private boolean _noLocal = false;
    private String    _name = null;

    /**
     * The base consumer is built first, so a null topic is only rejected after `super` has run.
     */
    JmsTopicSubscriber(JmsSession session, long clientId, JmsTopic topic,
                       String messageSelector, boolean noLocal, String durableName)
        throws JMSException
    {
        super(session, clientId, messageSelector);

        if (topic != null)
        {
           _topic = topic;
           _noLocal = noLocal;
           _name = durableName;
        }
        else
        {
            throw new JMSException(RB.getString(this,
                                                "jms.topicsubscriber.ConstructFailedNullTopic"));
        }
    }

    public Topic getTopic()
        throws JMSException
    {
        return _topic;
    }

    public boolean getNoLocal()
        throws JMSException
    {
        return _noLocal;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * An empty name counts as non-durable, matching the session's refusal of empty durable names.
     */
    public boolean isDurableSubscriber()
    {
        return (_name != null) &&
               (_name.length() > 0);
    }

    public void close()
        throws JMSException
    {
        // Acts only once; the owning session must be a `JmsTopicSession`, since it is cast to
        // remove this subscriber and free its durable name.
        if (!isClosed())
        {
            ((JmsTopicSession)_session).removeSubscriber(this);

            super.close();
        }
    }

    public synchronized void destroy()
        throws JMSException
    {
        // After destroy, both `getTopic` and `getJmsDestination` return null.
        _topic = null;

        super.destroy();
    }

    public JmsDestination getJmsDestination()
    {
        return _topic;
    }

}
