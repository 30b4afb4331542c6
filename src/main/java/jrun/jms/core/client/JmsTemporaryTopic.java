package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

import jrun.jms.core.util.UUID;

/**
 * A topic that lives as long as the connection that made it; only that connection may consume
 * from it.
 */
public class JmsTemporaryTopic extends JmsTopic implements TemporaryTopic
{
    static final long serialVersionUID = 1L;

    /**
     * Transient, so a topic read back from a stream has no owning connection.
     */
    private transient JmsConnection m_owner = null;

    public JmsTemporaryTopic()
    {
        // The UUID suffix gives every temporary topic its own name.
        super("TemporaryTopic-" + UUID.next());
    }

    public void setOwningConnection(JmsConnection connection)
    {
        m_owner = connection;
    }

    public JmsConnection getOwningConnection()
    {
        return m_owner;
    }

    public boolean isTemporaryDestination()
    {
        return true;
    }

    /**
     * After delete no consumer may be created on the destination; the server drops it when its
     * connection closes.
     */
    public void delete() throws JMSException
    {
        // On the client, delete only clears the owner.
        m_owner = null;
    }
}
