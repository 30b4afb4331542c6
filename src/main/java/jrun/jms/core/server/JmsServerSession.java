/*
 * Serves one client session: it routes sends to the message manager, keeps a map of consumers by
 * id, and hands out messages either on request or by pushing them from a single delivery thread.
 * Receivers and the delivery thread share m_lock and the m_arrived flag. messageArrived sets the
 * flag so that a waiting side rescans instead of sleeping out its wait. Delivered handles that are
 * not yet done with stay in m_delivered until acknowledge, commit, rollback, recover or close. A
 * consumer must exist before it is received from, and nothing is pushed until delivery is started
 * and a listener is set.
 */
package jrun.jms.core.server;

import java.util.HashMap;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.messagemgr.MessageList;
import jrun.jms.core.messagemgr.MessageMgr;
import jrun.jms.core.messagemgr.MessageSelector;
import jrun.jms.core.messagemgr.PersistentMessageHandle;
import jrun.jms.core.util.UUID;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * A client's session on the server. Its consumers take messages from the message manager's
 * lists; the messages of consumers with a listener are pushed to the session's listener by a
 * delivery thread, one at a time, while delivery is started.
 *
 * In AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE mode a message is done with once delivered. In
 * CLIENT_ACKNOWLEDGE mode the session keeps it until acknowledged, and recover() gives it back
 * to be delivered again. A transacted session keeps the messages it sends and those it received
 * until commit() sends the first and is done with the others; rollback() drops what was sent
 * and gives back what was received.
 */
public class JmsServerSession implements Runnable
{
    private JmsServerConnection m_connection;
    private String m_sessionId = UUID.next();
    private int m_acknowledgeMode;
    private boolean m_transacted;
    private JmsMessageListener m_listener = null;

    private HashMap m_consumers = new HashMap();
    /**
     * Messages sent in a transacted session, held here until commit sends them or rollback drops
     * them.
     */
    private Vector m_pendingSends = new Vector();
    /**
     * Handles delivered but not yet done with; only filled when the session does not acknowledge
     * on delivery.
     */
    private Vector m_delivered = new Vector();

    /**
     * Read by the delivery thread without locking; messages are pushed only while this is true.
     */
    private boolean m_deliveryStarted = false;
    private boolean m_closed = false;
    /**
     * Started at most once, by the first consumer switched to asynchronous delivery.
     */
    private Thread m_deliveryThread = null;

    // Set when a message arrives for this session; the monitor of receivers and deliverer.
    private boolean m_arrived = false;
    private Object m_lock = new Object();

    /**
     * A consumer of the session: a queue receiver or browser, or a topic subscriber.
     */
    private static class Consumer
    {
        long id;
        MessageList list;
        MessageSelector selector;
        /**
         * Marks a topic subscription, whose list must be closed through the message manager when
         * the consumer goes.
         */
        boolean subscription;
        boolean browser;
        /**
         * A browser's snapshot of its queue, read on the first receiveMessages call and then taken
         * from the front.
         */
        Vector browsed;
        /**
         * Set when enableAsynchronousDelivery got a wait time of zero or more; only such consumers
         * are pushed.
         */
        boolean asynchronous;
    }

    JmsServerSession(JmsServerConnection connection, int acknowledgeMode, boolean transacted)
    {
        m_connection = connection;
        m_acknowledgeMode = acknowledgeMode;
        m_transacted = transacted;
    }

    public String getClientId()
    {
        return m_connection.getClientId();
    }

    public String getSessionId() throws JMSException
    {
        return m_sessionId;
    }

    /**
     * May be set at any time; the delivery thread reads it on each pass and pushes nothing while
     * it is null.
     */
    public void setMessageListener(JmsMessageListener listener)
    {
        m_listener = listener;
    }

    //-------------------------------------------------------------------------
    // Sending
    //-------------------------------------------------------------------------

    public void sendMessage(Message message) throws JMSException
    {
        checkClosed();
        MessageImpl _message = (MessageImpl)message;
        // Stamps the sending connection's id, the same id createSubscriber hands to subscribe
        // along with noLocal.
        _message.setConnectionId(m_connection.getConnectionId());
        // A transacted send is only held here; it reaches the manager on commit.
        if (m_transacted)
            m_pendingSends.add(_message);
        else
            MessageMgr.instance().send(_message);
    }

    public void sendMessages(Vector messages) throws JMSException
    {
        // Sends one at a time, so if one fails, those before it are already sent or held and the
        // rest are not tried.
        for (int i = 0; i < messages.size(); i++)
            sendMessage((Message)messages.elementAt(i));
    }

    //-------------------------------------------------------------------------
    // Destinations, consumers and producers
    //-------------------------------------------------------------------------

    public void createQueue(JmsQueue queue) throws JMSException
    {
        // Only checks the destination, or registers it if it is temporary; no producer or consumer
        // state is kept.
        checkDestination(queue);
    }

    public void createTopic(JmsTopic topic) throws JMSException
    {
        checkDestination(topic);
    }

    public void createReceiver(JmsQueue queue, long id, String selector) throws JMSException
    {
        checkDestination(queue);
        Consumer _consumer = new Consumer();
        _consumer.id = id;
        _consumer.selector = MessageSelector.create(selector);
        _consumer.list = MessageMgr.instance().getQueue(queue);
        addConsumer(_consumer);
    }

    public void createBrowser(JmsQueue queue, long id, String selector) throws JMSException
    {
        checkDestination(queue);
        Consumer _consumer = new Consumer();
        _consumer.id = id;
        _consumer.selector = MessageSelector.create(selector);
        _consumer.list = MessageMgr.instance().getQueue(queue);
        _consumer.browser = true;
        // A browser is put in the map but not registered with the list. Arrivals therefore do not
        // wake this session for it, and removal skips removeSession.
        synchronized (m_consumers) {
            m_consumers.put(new Long(id), _consumer);
        }
    }

    public void createSubscriber(JmsTopic topic, String durableName, long id, String selector,
                                 boolean noLocal)
        throws JMSException
    {
        checkDestination(topic);
        Consumer _consumer = new Consumer();
        _consumer.id = id;
        _consumer.subscription = true;
        // The selector and noLocal go to the manager with the subscription, so this consumer's own
        // selector stays null and take is called with null.
        _consumer.list = MessageMgr.instance().subscribe(topic, durableName, selector, noLocal,
                                                         m_connection.getConnectionId());
        addConsumer(_consumer);
    }

    public void createSender(JmsQueue queue) throws JMSException
    {
        checkDestination(queue);
    }

    public void createPublisher(JmsTopic topic) throws JMSException
    {
        checkDestination(topic);
    }

    public void deleteReceiver(long id) throws JMSException
    {
        removeConsumer(id);
    }

    public void deleteBrowser(long id) throws JMSException
    {
        removeConsumer(id);
    }

    public void deleteSubscriber(long id) throws JMSException
    {
        removeConsumer(id);
    }

    /**
     * Senders and publishers hold no server state here, so deleting one does nothing.
     */
    public void deleteSender(long id) throws JMSException
    {
    }

    public void deletePublisher(JmsTopic topic) throws JMSException
    {
    }

    public void unsubscribe(String durableName) throws JMSException
    {
        checkClosed();
        MessageMgr.instance().unsubscribe(durableName);
    }

    /**
     * A named destination must exist; a temporary one is made on first use and belongs to the
     * connection.
     */
    private void checkDestination(JmsDestination destination) throws JMSException
    {
        checkClosed();
        // A null destination passes without any check.
        if (destination == null)
            return;
        if (destination.isTemporaryDestination()) {
            // Added with the flag false, unlike the true that JmsAdmin passes. The connection
            // records it once and removes it when the connection closes.
            MessageMgr.instance().addDestination(destination, false);
            m_connection.addTemporaryDestination(destination);
        } else if (!MessageMgr.instance().hasDestination(destination)) {
            throw new InvalidDestinationException(RB.getString(this, "jms.server.NoSuchDestination",
                                                               destination.getName()));
        }
    }

    private void addConsumer(Consumer consumer)
    {
        synchronized (m_consumers) {
            m_consumers.put(new Long(consumer.id), consumer);
        }
        // Registered with the list only after the map put, so a wake-up from the list finds the
        // consumer already mapped.
        consumer.list.addSession(this);
    }

    private void removeConsumer(long id) throws JMSException
    {
        Consumer _consumer = null;
        synchronized (m_consumers) {
            _consumer = (Consumer)m_consumers.remove(new Long(id));
        }
        // Unknown ids are ignored. Browsers never joined the list, so there is nothing to undo for
        // them.
        if (_consumer == null || _consumer.browser)
            return;
        _consumer.list.removeSession(this);
        if (_consumer.subscription)
            MessageMgr.instance().closeSubscription(_consumer.list);
    }

    private Consumer getConsumer(long id) throws JMSException
    {
        Consumer _consumer = null;
        synchronized (m_consumers) {
            _consumer = (Consumer)m_consumers.get(new Long(id));
        }
        // A missing id is a client error, reported as IllegalStateException rather than returned
        // as null.
        if (_consumer == null)
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.server.NoSuchConsumer",
                                                                   String.valueOf(id)));
        return _consumer;
    }

    //-------------------------------------------------------------------------
    // Receiving
    //-------------------------------------------------------------------------

    /**
     * Waits up to timeout milliseconds for a message: 0 waits until one arrives or the
     * session closes, a negative timeout does not wait.
     */
    public Message receiveMessage(long id, long timeout) throws JMSException
    {
        Consumer _consumer = getConsumer(id);
        // Only a positive timeout is measured against this end time; for zero or a negative
        // timeout it goes unused.
        long _end = System.currentTimeMillis() + timeout;
        while (true) {
            synchronized (m_lock) {
                // Cleared before the take, so an arrival between the take and the wait leaves it
                // true and skips the wait.
                m_arrived = false;
            }
            PersistentMessageHandle _handle = MessageMgr.instance().take(_consumer.list, _consumer.selector);
            if (_handle != null)
                return deliver(_consumer, _handle, true);
            // Zero waits in one-second slices, rechecking for messages and for close each time.
            // For example, with timeout 500 and 200 ms gone, it waits 300, and it returns null
            // once the remainder reaches zero.
            long _wait = (timeout == 0) ? 1000 : _end - System.currentTimeMillis();
            if (timeout < 0 || _wait <= 0)
                return null;
            synchronized (m_lock) {
                // A closed session ends the wait with null, and so does an interrupt.
                if (m_closed)
                    return null;
                if (!m_arrived) {
                    try {
                        m_lock.wait(_wait);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * For a browser, returns copies of the next messages of its queue, which stay in the
     * queue; the queue is read when the browser first asks. For a receiver, takes up to
     * maxMessages messages.
     */
    public Vector receiveMessages(long id, int maxMessages) throws JMSException
    {
        Consumer _consumer = getConsumer(id);
        Vector _messages = new Vector();
        if (_consumer.browser) {
            // The snapshot is taken once and later calls page through it, so messages arriving
            // after the first call are not seen by this browser.
            if (_consumer.browsed == null)
                _consumer.browsed = MessageMgr.instance().browse(_consumer.list, _consumer.selector);
            // Returns fewer than maxMessages once the snapshot runs out; a zero or negative
            // maxMessages gives an empty vector.
            while (_messages.size() < maxMessages && !_consumer.browsed.isEmpty()) {
                PersistentMessageHandle _handle = (PersistentMessageHandle)_consumer.browsed.remove(0);
                // Browsed copies are not put in m_delivered and are never acknowledged, so the
                // queue keeps them.
                _messages.add(copy(_consumer, _handle));
            }
            return _messages;
        }
        // Stops at the first empty take, so the result may be shorter than maxMessages.
        while (_messages.size() < maxMessages) {
            PersistentMessageHandle _handle = MessageMgr.instance().take(_consumer.list, _consumer.selector);
            if (_handle == null)
                break;
            _messages.add(deliver(_consumer, _handle, true));
        }
        return _messages;
    }

    private MessageImpl copy(Consumer consumer, PersistentMessageHandle handle) throws JMSException
    {
        try {
            // The consumer id, redelivered flag and receive time are set on the clone, not on the
            // message the handle holds.
            MessageImpl _copy = (MessageImpl)handle.getMessage().clone();
            _copy.setJMSRedelivered(handle.getDelivered());
            _copy.setConsumerId(consumer.id);
            _copy.setReceiveTimestamp(System.currentTimeMillis());
            return _copy;
        } catch (CloneNotSupportedException e) {
            throw new JMSException(e.toString());
        }
    }

    /**
     * Makes the copy a consumer receives. When acknowledged on delivery the message is done
     * with; otherwise the session keeps it until acknowledge, commit, rollback or recover.
     */
    private MessageImpl deliver(Consumer consumer, PersistentMessageHandle handle, boolean acknowledge)
        throws JMSException
    {
        MessageImpl _copy = copy(consumer, handle);
        // With acknowledge false, push acknowledges only after the listener returns, so a message
        // whose listener throws can still be requeued.
        if (acknowledgesOnDelivery()) {
            if (acknowledge)
                MessageMgr.instance().acknowledge(handle);
        } else {
            // Kept until acknowledge, commit, rollback, recover or close, and found again by its
            // message id string.
            m_delivered.add(handle);
        }
        return _copy;
    }

    private boolean acknowledgesOnDelivery()
    {
        // For example, a transacted session acknowledges nothing on delivery whatever its mode.
        // Non-transacted AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE sessions do; CLIENT_ACKNOWLEDGE
        // does not.
        return !m_transacted && m_acknowledgeMode != Session.CLIENT_ACKNOWLEDGE;
    }

    //-------------------------------------------------------------------------
    // Asynchronous delivery
    //-------------------------------------------------------------------------

    public void enableAsynchronousDelivery(long id, long waittime, boolean multiple) throws JMSException
    {
        Consumer _consumer = getConsumer(id);
        // A negative wait time turns pushing off for this consumer; a thread already started keeps
        // running.
        _consumer.asynchronous = waittime >= 0;
        synchronized (m_lock) {
            // Checked under m_lock, so two consumers enabled at once cannot start two threads.
            if (m_deliveryThread == null && _consumer.asynchronous) {
                // Daemon, so it does not keep the JVM alive; its loop ends once the session is
                // closed.
                m_deliveryThread = new Thread(this, "JmsDelivery-" + m_sessionId);
                m_deliveryThread.setDaemon(true);
                m_deliveryThread.start();
            }
        }
        // Wakes the thread so messages already waiting are pushed without sitting out the
        // one-second wait.
        messageArrived();
    }

    public void startMessageDelivery() throws JMSException
    {
        m_deliveryStarted = true;
        // Setting the flag alone could leave the thread asleep for up to a second; the wake-up
        // starts delivery at once.
        messageArrived();
    }

    public void stopMessageDelivery() throws JMSException
    {
        // The thread sees this at its next check, and a push already under way still finishes.
        m_deliveryStarted = false;
    }

    /**
     * Told by a list this session consumes from that a message arrived.
     */
    public void messageArrived()
    {
        // Also wakes receivers blocked in receiveMessage, since both they and the delivery thread
        // wait on m_lock.
        synchronized (m_lock) {
            m_arrived = true;
            m_lock.notifyAll();
        }
    }

    /**
     * The delivery thread: while delivery is started, pushes the messages of the consumers with
     * a listener to the session's listener.
     */
    public void run()
    {
        while (!m_closed) {
            synchronized (m_lock) {
                // Cleared before the scan, so an arrival during the scan prevents the sleep that
                // follows.
                m_arrived = false;
            }
            boolean _pushed = false;
            if (m_deliveryStarted && m_listener != null) {
                Object[] _consumers = null;
                // A snapshot of the consumers lets the pass run, and the listener be called,
                // without holding the map.
                synchronized (m_consumers) {
                    _consumers = m_consumers.values().toArray();
                }
                // Each consumer gets at most one message per pass, so consumers take turns. The
                // pass also stops early if delivery is stopped or the session closes.
                for (int i = 0; i < _consumers.length && m_deliveryStarted && !m_closed; i++) {
                    Consumer _consumer = (Consumer)_consumers[i];
                    if (_consumer.asynchronous && !_consumer.browser)
                        _pushed |= push(_consumer);
                }
            }
            synchronized (m_lock) {
                // Sleeps only after a pass pushed nothing and no arrival came; after a push it
                // rescans at once. The one-second limit also covers a wake-up that came before the
                // wait.
                if (!_pushed && !m_arrived && !m_closed) {
                    try {
                        m_lock.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private boolean push(Consumer consumer)
    {
        PersistentMessageHandle _handle = null;
        try {
            _handle = MessageMgr.instance().take(consumer.list, consumer.selector);
            if (_handle == null)
                return false;
            MessageImpl _message = deliver(consumer, _handle, false);
            // The listener runs on this delivery thread, so it gets messages one at a time.
            m_listener.onMessage(_message);
            if (acknowledgesOnDelivery())
                MessageMgr.instance().acknowledge(_handle);
            return true;
        } catch (Exception e) {
            LoggerService.createDefaultLogger().logError(RB.getString(this, "jms.server.DeliveryFailed",
                                                                      e.toString()));
            try {
                if (_handle != null) {
                    // Taken out of m_delivered, where deliver put it when not acknowledging on
                    // delivery, so that recover or close cannot give it back a second time.
                    m_delivered.remove(_handle);
                    MessageMgr.instance().requeue(_handle);
                }
                // A client that is gone closes the whole session, which also gives back its other
                // unacknowledged messages.
                if (e instanceof ClientDisconnectionException)
                    close();
            } catch (JMSException ex) {
                LoggerService.createDefaultLogger().logError(ex);
            }
            // Counts as nothing pushed, so the thread may sleep before it tries again.
            return false;
        }
    }

    //-------------------------------------------------------------------------
    // Acknowledgement and transactions
    //-------------------------------------------------------------------------

    public void acknowledgeMessage(long consumerId, String messageId) throws JMSException
    {
        // The consumer id is not used. The message is looked up only among this session's
        // deliveries, and an unknown id is ignored.
        PersistentMessageHandle _handle = removeDelivered(messageId);
        if (_handle != null)
            MessageMgr.instance().acknowledge(_handle);
    }

    private PersistentMessageHandle removeDelivered(String messageId)
    {
        synchronized (m_delivered) {
            for (int i = 0; i < m_delivered.size(); i++) {
                PersistentMessageHandle _handle = (PersistentMessageHandle)m_delivered.elementAt(i);
                // Linear search; the first handle whose id string matches is the one removed.
                if (_handle.getMessageId().getIdAsString().equals(messageId)) {
                    m_delivered.remove(i);
                    return _handle;
                }
            }
        }
        return null;
    }

    private Vector takeDelivered()
    {
        synchronized (m_delivered) {
            // Copied and cleared under one lock, so each handle is handed out once even when two
            // threads take at the same time.
            Vector _handles = (Vector)m_delivered.clone();
            m_delivered.clear();
            return _handles;
        }
    }

    /**
     * Gives back every message delivered and not acknowledged, to be delivered again.
     */
    public void recover() throws JMSException
    {
        Vector _handles = takeDelivered();
        // Requeued from the last delivered to the first. For example, with deliveries A, B, C the
        // manager gets C, then B, then A.
        for (int i = _handles.size() - 1; i >= 0; i--)
            MessageMgr.instance().requeue((PersistentMessageHandle)_handles.elementAt(i));
    }

    public void commit() throws JMSException
    {
        checkClosed();
        Vector _sends = null;
        synchronized (m_pendingSends) {
            // Copied and cleared under the lock, so a send added during the commit is left for the
            // next one.
            _sends = (Vector)m_pendingSends.clone();
            m_pendingSends.clear();
        }
        for (int i = 0; i < _sends.size(); i++)
            MessageMgr.instance().send((MessageImpl)_sends.elementAt(i));
        // Received messages are acknowledged only after every held send has gone out.
        Vector _handles = takeDelivered();
        for (int i = 0; i < _handles.size(); i++)
            MessageMgr.instance().acknowledge((PersistentMessageHandle)_handles.elementAt(i));
    }

    /**
     * Commits, but is done only with the received messages named.
     */
    public void commit(String[] messageIds) throws JMSException
    {
        // Acknowledges the named messages first; ids not found in m_delivered are skipped.
        for (int i = 0; i < messageIds.length; i++)
            acknowledgeMessage(-1, messageIds[i]);
        // The rest are set aside so the inner commit acknowledges none of them. They are put back
        // even if it throws, and stay open for a later commit or rollback.
        Vector _kept = takeDelivered();
        try {
            commit();
        } finally {
            m_delivered.addAll(_kept);
        }
    }

    public void rollback() throws JMSException
    {
        checkClosed();
        // Held sends are simply dropped; received messages go back through recover.
        m_pendingSends.clear();
        recover();
    }

    /**
     * Rolls back, but gives back only the received messages named.
     */
    public void rollback(String[] messageIds) throws JMSException
    {
        checkClosed();
        // Drops every held send, not only those of the named messages; received messages that are
        // not named stay held.
        m_pendingSends.clear();
        for (int i = 0; i < messageIds.length; i++) {
            PersistentMessageHandle _handle = removeDelivered(messageIds[i]);
            if (_handle != null)
                MessageMgr.instance().requeue(_handle);
        }
    }

    //-------------------------------------------------------------------------
    // Closing
    //-------------------------------------------------------------------------

    /**
     * Gives back what was neither committed nor acknowledged, and ends the consumers.
     */
    public void close() throws JMSException
    {
        synchronized (m_lock) {
            // Tested and set under m_lock, so only the first close does the rest. notifyAll makes
            // waiting receivers return null and lets the delivery thread leave its loop.
            if (m_closed)
                return;
            m_closed = true;
            m_lock.notifyAll();
        }
        m_pendingSends.clear();
        // Gives back every handle still in m_delivered before the consumers leave their lists.
        recover();
        Object[] _ids = null;
        synchronized (m_consumers) {
            // Works on a copy of the ids because removeConsumer changes the map.
            _ids = m_consumers.keySet().toArray();
        }
        for (int i = 0; i < _ids.length; i++)
            removeConsumer(((Long)_ids[i]).longValue());
        // Lets the connection forget this session; a connection's close reaches here through each
        // session's close.
        m_connection.removeSession(this);
    }

    private void checkClosed() throws JMSException
    {
        // Guards sends, destination checks (and so consumer creation), unsubscribe, commit and
        // rollback. Receiving, acknowledging and recover do not call it.
        if (m_closed)
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.server.SessionClosed"));
    }
}
