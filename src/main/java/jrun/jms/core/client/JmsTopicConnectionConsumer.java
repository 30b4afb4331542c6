/*
 * Connection consumer for a topic: it owns one topic session, subscribes on it, and makes itself
 * that subscriber's message listener, so messages flow into the JmsConnectionConsumer base that
 * holds the server session pool and message limit.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class JmsTopicConnectionConsumer extends JmsConnectionConsumer
{
    public JmsTopicConnectionConsumer(JmsTopicSession session,
                                      Topic topic,
                                      String durableName,
                                      ServerSessionPool pool,
                                      String selector,
                                      int maxMessages) throws JMSException {
        super(pool, maxMessages);

        session_ = session;

        // A null durable name gives a non-durable subscriber; in both branches noLocal is false,
        // so messages this connection publishes are not excluded.
        if (durableName == null)
            subscriber_ = session_.createSubscriber(topic, selector, false);
        else
            subscriber_ = session_.createDurableSubscriber(topic, durableName, selector, false);
        subscriber_.setMessageListener(this);

        // The session is started only after the listener is set, so delivery begins with a
        // listener in place.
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

    private JmsTopicSession session_ = null;
    private TopicSubscriber subscriber_ = null;
}
