package jrun.jms.core.messagemgr;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.message.MessageHandle;
import jrun.jms.core.message.MessageId;
import jrun.jms.core.message.MessageImpl;

/**
 * A message waiting in a destination for one consumer: the queue itself, or one subscription
 * of a topic, named by the consumer name. The handles of persistent messages are stored by the
 * persistent adapter next to the message, one for each consumer, so that a restart finds what
 * each consumer had not yet received.
 */
public class PersistentMessageHandle implements MessageHandle, Serializable
{
    /**
     * The fixed value lets stored handles be read back after compatible class changes.
     */
    static final long serialVersionUID = 1L;

    private MessageId m_messageId;
    private JmsDestination m_destination;
    private String m_consumerName;
    private int m_priority;
    private long m_acceptedTime;
    private long m_expiryTime;
    private boolean m_delivered = false;
    private boolean m_persistent;

    // In memory only: the message and the list the handle waits in.
    private transient MessageImpl m_message;
    private transient MessageList m_list;

    public PersistentMessageHandle(MessageImpl message) throws JMSException
    {
        m_message = message;
        m_messageId = message.getMessageId();
        // The destination must be a JmsDestination, otherwise the cast throws.
        m_destination = (JmsDestination)message.getJMSDestination();
        // By default the consumer is named after the destination, as for a queue. Subscriptions
        // rename it with setConsumerName.
        m_consumerName = (m_destination == null) ? null : m_destination.getName();
        m_priority = message.getJMSPriority();
        m_acceptedTime = message.getAcceptedTime();
        m_expiryTime = message.getJMSExpiration();
        m_persistent = message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT;
    }

    public MessageId getMessageId()
    {
        return m_messageId;
    }

    public JmsDestination getDestination()
    {
        return m_destination;
    }

    public String getConsumerName()
    {
        return m_consumerName;
    }

    public void setConsumerName(String name)
    {
        m_consumerName = name;
    }

    public int getPriority()
    {
        return m_priority;
    }

    public long getAcceptedTime()
    {
        return m_acceptedTime;
    }

    public long getExpiryTime()
    {
        return m_expiryTime;
    }

    public boolean getDelivered()
    {
        return m_delivered;
    }

    public void setDelivered(boolean delivered)
    {
        m_delivered = delivered;
    }

    public boolean isPersistent()
    {
        return m_persistent;
    }

    /**
     * An expiry time of 0 never expires. A message expires at its expiry time itself: expiry 1000
     * at now 1000 is expired.
     */
    public boolean isExpired(long now)
    {
        return m_expiryTime != 0 && m_expiryTime <= now;
    }

    public MessageImpl getMessage()
    {
        return m_message;
    }

    void setMessage(MessageImpl message)
    {
        m_message = message;
    }

    MessageList getList()
    {
        return m_list;
    }

    void setList(MessageList list)
    {
        m_list = list;
    }

    /**
     * Handles of a list are kept by priority, highest first, then in the order accepted.
     */
    boolean goesBefore(PersistentMessageHandle other)
    {
        // Priority 9 goes before priority 4. At equal priority the earlier accepted goes first,
        // and the message id breaks a remaining tie. A handle never goes before itself.
        if (m_priority != other.m_priority)
            return m_priority > other.m_priority;
        if (m_acceptedTime != other.m_acceptedTime)
            return m_acceptedTime < other.m_acceptedTime;
        return m_messageId.getId() < other.m_messageId.getId();
    }
}
