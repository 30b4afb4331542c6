/*
 * Each session owns one session stub, made from its connection's stub in the constructor, and
 * registers itself as that stub's listener. Consumers are kept in a map keyed by their client id,
 * so a pushed message is routed by the consumer id it carries; producers sit in a plain list.
 * Messages from receives and from pushes both pass through delivered(), which makes them
 * read-only, binds them to this session and, in client-acknowledge mode, queues them for
 * acknowledge(). close() tears down consumers, then producers, then the stub, and finally removes
 * the session from its connection.
 */
package jrun.jms.core.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import jrun.jms.core.message.BytesMessageImpl;
import jrun.jms.core.message.MapMessageImpl;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.message.ObjectMessageImpl;
import jrun.jms.core.message.StreamMessageImpl;
import jrun.jms.core.message.TextMessageImpl;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Base of the provider's queue and topic sessions. A session talks to its session on the
 * server through the transport's session stub; consumers receive by asking the server, or
 * have the server push their messages to the session, which passes them on.
 *
 * The server keeps what a session consumed until it is acknowledged, committed or rolled back;
 * in CLIENT_ACKNOWLEDGE mode the session remembers the messages it delivered, so that
 * Message.acknowledge() can acknowledge them all.
 */
public abstract class JmsSession implements Session, JmsMessageListener
{
    private JmsConnection m_connection;
    private boolean m_transacted;
    /**
     * Stored as AUTO_ACKNOWLEDGE when the session is transacted, whatever the caller asked for.
     */
    private int m_acknowledgeMode;
    private JmsSessionStubIfc m_stub;

    /**
     * Keys are Long client ids; every method here locks the map itself before reading or changing
     * it.
     */
    private HashMap m_consumers = new HashMap();
    private Vector m_producers = new Vector();
    /**
     * Pre-incremented, so the first id handed out is 1; ids are unique only within this session.
     */
    private long m_nextConsumerId = 0;

    private boolean m_closed = false;
    /**
     * Set at the start of close() while teardown runs; isClosing reports it together with
     * m_closed.
     */
    private boolean m_closing = false;

    // Messages delivered in CLIENT_ACKNOWLEDGE mode and not yet acknowledged.
    private Vector m_unacknowledged = new Vector();

    // Session listener and the messages a connection consumer handed in (server sessions).
    private MessageListener m_listener = null;
    /**
     * FIFO queue filled by addAsfMessage and drained by run(), both under the list's own lock.
     */
    private LinkedList m_asfMessages = new LinkedList();

    JmsSession(JmsConnection connection, boolean transacted, int acknowledge) throws JMSException
    {
        m_connection = connection;
        m_transacted = transacted;
        // A transacted session ignores the requested acknowledge mode.
        m_acknowledgeMode = transacted ? Session.AUTO_ACKNOWLEDGE : acknowledge;
        m_stub = connection.getConnectionStub().createSession(m_acknowledgeMode, transacted);
        // From here on, messages the server pushes arrive in onMessage and onMessages.
        m_stub.setMessageListener(this);
    }

    //-------------------------------------------------------------------------
    // State
    //-------------------------------------------------------------------------

    public JmsConnection getConnection()
    {
        return m_connection;
    }

    public JmsSessionStubIfc getJmsSessionStub()
    {
        return m_stub;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    public boolean isClosing()
    {
        return m_closing || m_closed;
    }

    public boolean isStopped()
    {
        // Stopped state belongs to the connection, not to the session.
        return m_connection.isStopped();
    }

    public void blockIfConnectionStopped()
    {
        m_connection.waitWhileStopped();
    }

    synchronized long getNextConsumerId()
    {
        // Synchronized so two consumers created at the same time never share an id.
        return ++m_nextConsumerId;
    }

    /**
     * A temporary destination may be consumed only through the connection that made it.
     */
    public boolean checkForValidTemporaryDestination(JmsDestination destination)
    {
        // Ownership is compared by identity with this session's connection; ordinary destinations
        // always pass.
        if (destination instanceof JmsTemporaryQueue)
            return ((JmsTemporaryQueue)destination).getOwningConnection() == m_connection;
        if (destination instanceof JmsTemporaryTopic)
            return ((JmsTemporaryTopic)destination).getOwningConnection() == m_connection;
        return true;
    }

    protected void checkClosed(String method) throws JMSException
    {
        if (m_closed)
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.closed", method));
    }

    void start() throws JMSException
    {
        // A closed session ignores start and stop instead of calling its closed stub.
        if (!m_closed)
            m_stub.startMessageDelivery();
    }

    void stop() throws JMSException
    {
        if (!m_closed)
            m_stub.stopMessageDelivery();
    }

    //-------------------------------------------------------------------------
    // Consumers and producers
    //-------------------------------------------------------------------------

    void addConsumer(JmsMessageConsumer consumer)
    {
        synchronized (m_consumers) {
            m_consumers.put(new Long(consumer.getClientId()), consumer);
        }
    }

    void removeConsumer(JmsMessageConsumer consumer)
    {
        synchronized (m_consumers) {
            m_consumers.remove(new Long(consumer.getClientId()));
        }
    }

    void addProducer(JmsMessageProducer producer)
    {
        m_producers.add(producer);
    }

    void removeProducer(JmsMessageProducer producer)
    {
        m_producers.remove(producer);
    }

    /**
     * Has the server push the consumer's messages to this session.
     */
    void setMessageListener(JmsMessageConsumer consumer) throws JMSException
    {
        // Passes 0 as the second argument, where removeMessageListener passes -1 for the same
        // consumer.
        m_stub.enableAsynchronousDelivery(consumer.getClientId(), 0, false);
    }

    void removeMessageListener(JmsMessageConsumer consumer) throws JMSException
    {
        m_stub.enableAsynchronousDelivery(consumer.getClientId(), -1, false);
    }

    /**
     * Takes the next message for a consumer from the server, without waiting.
     */
    Message retrieveMessage(long consumerId) throws JMSException
    {
        MessageImpl _message = (MessageImpl)m_stub.receiveMessage(consumerId, -1);
        if (_message != null)
            delivered(_message);
        return _message;
    }

    /**
     * Returns up to max messages for a browser, which are not consumed.
     */
    Vector retrieveMessages(long consumerId, int max) throws JMSException
    {
        // Browsed messages are made read-only but skip delivered(), so they are never queued for
        // acknowledgement; an empty vector is returned unchanged.
        Vector _messages = m_stub.receiveMessages(consumerId, max);
        for (int i = 0; i < _messages.size(); i++)
            ((MessageImpl)_messages.elementAt(i)).setReadOnly(true);
        return _messages;
    }

    private void delivered(MessageImpl message)
    {
        message.setReadOnly(true);
        message.setSession(this);
        // Only a non-transacted client-acknowledge session records messages; in every other mode
        // nothing is kept here.
        if (!m_transacted && m_acknowledgeMode == Session.CLIENT_ACKNOWLEDGE)
            m_unacknowledged.add(message);
    }

    //-------------------------------------------------------------------------
    // Messages pushed by the server
    //-------------------------------------------------------------------------

    public void onMessage(Message message)
    {
        MessageImpl _message = (MessageImpl)message;
        JmsMessageConsumer _consumer = null;
        synchronized (m_consumers) {
            // Lookup uses the consumer id the message carries; the lock is released before the
            // consumer runs, so it is not held during listener code.
            _consumer = (JmsMessageConsumer)m_consumers.get(new Long(_message.getConsumerId()));
        }
        // A message for a consumer no longer in the map, for example one removed by close(), is
        // dropped without being recorded for acknowledgement.
        if (_consumer == null)
            return;
        delivered(_message);
        try {
            _consumer.onMessage(_message);
        } catch (RuntimeException e) {
            LoggerService.createDefaultLogger().logError(
                RB.getString(this, "jms.session.ListenerFailed", e.toString()));
        }
    }

    public void onMessages(Vector messages)
    {
        // Each message goes through the single-message path in order, so routing and recording are
        // identical.
        for (int i = 0; i < messages.size(); i++)
            onMessage((Message)messages.elementAt(i));
    }

    //-------------------------------------------------------------------------
    // Server sessions (application server facilities)
    //-------------------------------------------------------------------------

    /**
     * Queues a message a connection consumer received, for run() to deliver.
     */
    void addAsfMessage(Message message)
    {
        synchronized (m_asfMessages) {
            m_asfMessages.add(message);
        }
    }

    public MessageListener getMessageListener() throws JMSException
    {
        checkClosed("getMessageListener");
        return m_listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        checkClosed("setMessageListener");
        m_listener = listener;
    }

    /**
     * Delivers the messages handed in by a connection consumer to the session's listener.
     */
    public void run()
    {
        // Loops until the queue is empty; the lock is held only to take one message, so messages
        // added while the listener runs are delivered in the same run.
        while (true) {
            Message _message = null;
            synchronized (m_asfMessages) {
                if (m_asfMessages.isEmpty())
                    return;
                _message = (Message)m_asfMessages.removeFirst();
            }
            ((MessageImpl)_message).setReadOnly(true);
            // With no listener set, queued messages are taken and discarded; messages delivered
            // here are not passed through delivered(), so they are never queued for acknowledge().
            if (m_listener != null)
                m_listener.onMessage(_message);
        }
    }

    //-------------------------------------------------------------------------
    // Messages
    //-------------------------------------------------------------------------

    public BytesMessage createBytesMessage() throws JMSException
    {
        checkClosed("createBytesMessage");
        return new BytesMessageImpl();
    }

    public MapMessage createMapMessage() throws JMSException
    {
        checkClosed("createMapMessage");
        return new MapMessageImpl();
    }

    public Message createMessage() throws JMSException
    {
        checkClosed("createMessage");
        return new MessageImpl();
    }

    public ObjectMessage createObjectMessage() throws JMSException
    {
        checkClosed("createObjectMessage");
        return new ObjectMessageImpl();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        // Goes through createObjectMessage() so the closed check still applies;
        // createTextMessage(String) works the same way.
        ObjectMessage _message = createObjectMessage();
        _message.setObject(object);
        return _message;
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        checkClosed("createStreamMessage");
        return new StreamMessageImpl();
    }

    public TextMessage createTextMessage() throws JMSException
    {
        checkClosed("createTextMessage");
        return new TextMessageImpl();
    }

    public TextMessage createTextMessage(String text) throws JMSException
    {
        TextMessage _message = createTextMessage();
        _message.setText(text);
        return _message;
    }

    //-------------------------------------------------------------------------
    // Transactions and acknowledgement
    //-------------------------------------------------------------------------

    public boolean getTransacted() throws JMSException
    {
        checkClosed("getTransacted");
        return m_transacted;
    }

    public void commit() throws JMSException
    {
        checkClosed("commit");
        if (!m_transacted)
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.NotTransacted", "commit"));
        m_stub.commit();
    }

    public void rollback() throws JMSException
    {
        checkClosed("rollback");
        if (!m_transacted)
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.NotTransacted", "rollback"));
        m_stub.rollback();
    }

    /**
     * Has the server deliver again, as redelivered, every message it delivered to this session
     * that was not acknowledged.
     */
    public void recover() throws JMSException
    {
        checkClosed("recover");
        if (m_transacted)
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.session.Transacted", "recover"));
        // The local list is emptied because the server sends those messages again, and they are
        // recorded anew when they come back through delivered().
        m_unacknowledged.clear();
        m_stub.recover();
    }

    /**
     * Acknowledges every message this session delivered since the last acknowledgement.
     */
    public void acknowledge() throws JMSException
    {
        checkClosed("acknowledge");
        // Outside client-acknowledge mode the call does nothing and reports no error.
        if (m_transacted || m_acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)
            return;
        Vector _messages = null;
        synchronized (m_unacknowledged) {
            // Copy and clear under the lock, then acknowledge outside it, so a message delivered
            // during the loop lands in the fresh list for the next call; three recorded messages
            // produce three acknowledgeMessage calls, each with its own consumer id and message
            // id.
            _messages = (Vector)m_unacknowledged.clone();
            m_unacknowledged.clear();
        }
        for (int i = 0; i < _messages.size(); i++) {
            MessageImpl _message = (MessageImpl)_messages.elementAt(i);
            m_stub.acknowledgeMessage(_message.getConsumerId(), _message.getJMSMessageID());
        }
    }

    /**
     * Closes the consumers and producers, then the session on the server, which rolls back or
     * recovers what was not committed or acknowledged.
     */
    public void close() throws JMSException
    {
        synchronized (this) {
            // Check-and-set runs under the session lock, so a second or concurrent close returns
            // at once.
            if (m_closed || m_closing)
                return;
            m_closing = true;
        }
        Vector _consumers = null;
        synchronized (m_consumers) {
            // Snapshot then clear: from here onMessage finds no consumer and drops late pushes,
            // and each destroy() runs without the map lock held.
            _consumers = new Vector(m_consumers.values());
            m_consumers.clear();
        }
        Iterator _iterator = _consumers.iterator();
        while (_iterator.hasNext())
            ((JmsMessageConsumer)_iterator.next()).destroy();
        // Iterates a copy because each producer's close() calls removeProducer, which changes
        // m_producers.
        _iterator = ((Vector)m_producers.clone()).iterator();
        while (_iterator.hasNext())
            ((JmsMessageProducer)_iterator.next()).close();
        // Marked closed before the stub closes, so from here removeReceiver and removeBrowser skip
        // the stub and every checkClosed throws.
        m_closed = true;
        m_stub.close();
        m_connection.removeSession(this);
    }
}
