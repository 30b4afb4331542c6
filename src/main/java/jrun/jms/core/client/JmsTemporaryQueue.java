package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

import jrun.jms.core.util.UUID;

/**
 * A queue that lives as long as the connection that made it; only that connection may receive
 * from it.
 */
public class JmsTemporaryQueue extends JmsQueue implements TemporaryQueue
{
    static final long serialVersionUID = 1L;

    /**
     * Transient, so a queue read back from a stream has no owning connection.
     */
    private transient JmsConnection m_owner = null;

    public JmsTemporaryQueue()
    {
        // The UUID suffix gives every temporary queue its own name.
        super("TemporaryQueue-" + UUID.next());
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
