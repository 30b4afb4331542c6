/*
 * Producer settings are kept per instance and read by the short sendMessage form, while the long
 * form takes explicit values. Every setter and getter first runs checkClosed, which fails once
 * either the producer or its session is closed. Sending stamps the headers, assigns a fresh id
 * from MessageId.next() and hands the message to the session's stub, so the message must be this
 * provider's MessageImpl.
 */
package jrun.jms.core.client;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import jrun.jms.core.message.MessageId;
import jrun.jms.core.message.MessageImpl;

import solberel.util.RB;

/**
 * Base of senders and publishers: it keeps the producer's defaults and stamps the headers of a
 * message before the session's stub sends it.
 */
public abstract class JmsMessageProducer implements MessageProducer
{
    protected JmsSession m_session;
    /**
     * Defaults used whenever send is called without explicit mode, priority and time to live.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = Message.DEFAULT_PRIORITY;
    private long m_timeToLive = Message.DEFAULT_TIME_TO_LIVE;
    private boolean m_disableMessageID = false;
    private boolean m_disableMessageTimestamp = false;
    private boolean m_closed = false;

    JmsMessageProducer(JmsSession session)
    {
        m_session = session;
    }

    public void setDisableMessageID(boolean value) throws JMSException
    {
        checkClosed();
        m_disableMessageID = value;
    }

    public boolean getDisableMessageID() throws JMSException
    {
        checkClosed();
        return m_disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException
    {
        checkClosed();
        m_disableMessageTimestamp = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException
    {
        checkClosed();
        return m_disableMessageTimestamp;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException
    {
        checkClosed();
        if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)
            throw new JMSException(RB.getString(this, "jms.producer.InvalidDeliveryMode", String.valueOf(deliveryMode)));
        m_deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException
    {
        checkClosed();
        return m_deliveryMode;
    }

    public void setPriority(int priority) throws JMSException
    {
        checkClosed();
        // Accepts 0 through 9 inclusive; 10 or -1 is rejected, with the value in the exception
        // text.
        if (priority < 0 || priority > 9)
            throw new JMSException(RB.getString(this, "jms.producer.InvalidPriority", String.valueOf(priority)));
        m_priority = priority;
    }

    public int getPriority() throws JMSException
    {
        checkClosed();
        return m_priority;
    }

    public void setTimeToLive(long timeToLive) throws JMSException
    {
        checkClosed();
        m_timeToLive = timeToLive;
    }

    public long getTimeToLive() throws JMSException
    {
        checkClosed();
        return m_timeToLive;
    }

    /**
     * Repeated calls do nothing; only the first one detaches the producer from its session.
     */
    public void close() throws JMSException
    {
        if (!m_closed) {
            m_closed = true;
            m_session.removeProducer(this);
        }
    }

    protected void checkClosed() throws JMSException
    {
        if (m_closed || m_session.isClosed())
            throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                                   "jms.closed.message-producer"));
    }

    protected void sendMessage(JmsDestination destination, Message message) throws JMSException
    {
        sendMessage(destination, message, m_deliveryMode, m_priority, m_timeToLive);
    }

    /**
     * Sets destination, delivery mode, priority, id, timestamp and expiration, then sends.
     */
    protected void sendMessage(JmsDestination destination, Message message, int deliveryMode,
                               int priority, long timeToLive)
        throws JMSException
    {
        checkClosed();
        if (destination == null)
            throw new InvalidDestinationException(RB.getString(this, "jms.invalid.destination", "null"));
        // The cast fails with ClassCastException for a message not made by this provider's
        // sessions.
        MessageImpl _message = (MessageImpl)message;
        // One clock read feeds both timestamp and expiration, so the two agree.
        long _now = System.currentTimeMillis();
        _message.setJMSDestination(destination);
        _message.setJMSDeliveryMode(deliveryMode);
        _message.setJMSPriority(priority);
        // A disabled timestamp is written as 0.
        _message.setJMSTimestamp(m_disableMessageTimestamp ? 0 : _now);
        // Expiration is absolute: sent at now = 1000 with timeToLive = 500 it is 1500; a time to
        // live of 0 or less gives 0.
        _message.setJMSExpiration((timeToLive > 0) ? _now + timeToLive : 0);
        // A new id is set on every send, so sending the same message object twice gives it two
        // different ids.
        _message.setMessageId(MessageId.next());
        m_session.getJmsSessionStub().sendMessage(_message);
    }
}
