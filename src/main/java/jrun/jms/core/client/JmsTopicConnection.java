/*
 * Connection for publish-subscribe: it makes topic sessions, registers each with the connection
 * through addSession, and builds server-session-pool consumers on such sessions. The two-argument
 * constructor passes null user and password to JmsConnection. Every public method first calls
 * checkClosed with its own name. Both consumer methods go through createTopicSession, so a
 * consumer's session is registered like any other.
 */
package jrun.jms.core.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class JmsTopicConnection extends JmsConnection implements TopicConnection
{
    JmsTopicConnection(JmsTopicConnectionFactory factory, String id) throws JMSException
    {
        super(factory, id, null, null);
    }

    JmsTopicConnection(JmsTopicConnectionFactory factory, String id, String user, String password)
        throws JMSException
    {
        super(factory, id, user, password);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkClosed("createTopicSession");
        JmsTopicSession _session = new JmsTopicSession(this, transacted, acknowledgeMode);
        addSession(_session);
        return _session;
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        checkClosed("createConnectionConsumer");
        // Each connection consumer gets its own new session, not transacted and in
        // AUTO_ACKNOWLEDGE mode; the null subscription name makes the consumer create a
        // non-durable subscriber.
        JmsTopicSession _session = (JmsTopicSession)createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        return new JmsTopicConnectionConsumer(_session, topic, null, sessionPool, messageSelector, maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages)
        throws JMSException
    {
        checkClosed("createDurableConnectionConsumer");
        // The subscription name is passed on, so here the consumer creates a durable subscriber
        // under that name.
        JmsTopicSession _session = (JmsTopicSession)createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        return new JmsTopicConnectionConsumer(_session, topic, subscriptionName, sessionPool,
                                              messageSelector, maxMessages);
    }
}
