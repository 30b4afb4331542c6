package jrun.jms.core.messagemgr;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.persistence.PersistentAdapter;
import jrun.jms.core.scheduler.JMSSchedulerService;
import jrun.jms.core.scheduler.SchedulableEvent;
import jrun.jms.core.scheduler.SchedulableEventListener;
import jrun.jms.core.util.UUID;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Routes the messages of the provider. A queue is one list of messages its receivers share; a
 * topic hands each published message to every subscription whose selector selects it. Durable
 * subscriptions outlive their subscribers. Persistent messages sent to a queue or to a durable
 * subscription are stored through the persistent adapter, with a handle per consumer, until the
 * consumer acknowledges them, and are loaded again when the provider starts.
 *
 * A message with an expiration is leased through the JMS scheduler and taken away when the
 * lease runs out; one found expired on delivery is dropped.
 */
public class MessageMgr implements SchedulableEventListener
{
    /**
     * One manager for the whole provider, created when the class loads.
     */
    private static MessageMgr m_instance = new MessageMgr();

    public static MessageMgr instance()
    {
        return m_instance;
    }

    private HashMap m_queues = new HashMap();      // name -> MessageList
    private HashMap m_topics = new HashMap();      // name -> Vector of subscription MessageLists
    private HashMap m_topicDestinations = new HashMap(); // name -> JmsTopic
    /**
     * A durable list is also in its topic's Vector in m_topics; the two maps are changed together.
     */
    private HashMap m_durables = new HashMap();    // durable name -> MessageList
    private PersistentAdapter m_adapter = null;

    private MessageMgr()
    {
    }

    //-------------------------------------------------------------------------
    // Start and stop
    //-------------------------------------------------------------------------

    /**
     * Loads the stored destinations, durable subscriptions and messages through the adapter,
     * which then stores what is sent; with no adapter nothing is stored.
     */
    public synchronized void start(PersistentAdapter adapter) throws JMSException
    {
        // Previous state and the old adapter are dropped first, so start may be called again.
        reset();
        m_adapter = adapter;
        if (adapter == null)
            return;
        long _now = System.currentTimeMillis();
        Enumeration _destinations = adapter.getAllDestinations();
        while (_destinations.hasMoreElements()) {
            JmsDestination _destination = (JmsDestination)_destinations.nextElement();
            // The destinations come from the store, so they are not stored again.
            addDestination(_destination, false);
            // Only queues hold messages of their own. Topic messages belong to durable
            // subscriptions, which are loaded below once every topic exists.
            if (_destination instanceof JmsQueue)
                load((MessageList)m_queues.get(_destination.getName()), _now);
        }
        Iterator _durables = adapter.getAllDurableConsumers().entrySet().iterator();
        while (_durables.hasNext()) {
            java.util.Map.Entry _entry = (java.util.Map.Entry)_durables.next();
            String _name = (String)_entry.getKey();
            // The entry's value is the topic name.
            Vector _subscriptions = (Vector)m_topics.get(_entry.getValue());
            // A durable subscription whose topic was not loaded, or a name already present, is
            // skipped, and its stored handles are not loaded.
            if (_subscriptions == null || m_durables.containsKey(_name))
                continue;
            MessageList _list = new MessageList(_name, new JmsTopic((String)_entry.getValue()));
            _list.setDurable(true);
            // Marked restored so the first subscriber keeps it whatever selector it brings.
            _list.setRestored(true);
            _subscriptions.add(_list);
            m_durables.put(_name, _list);
            load(_list, _now);
        }
    }

    private void load(MessageList list, long now) throws JMSException
    {
        Vector _handles = m_adapter.getMessageHandles(list.getDestination(), list.getName());
        for (int i = 0; i < _handles.size(); i++) {
            PersistentMessageHandle _handle = (PersistentMessageHandle)_handles.elementAt(i);
            MessageImpl _message = m_adapter.getMessage(_handle.getMessageId().getIdAsString());
            // A handle whose message is gone, or that expired while the provider was down, is
            // deleted from the store instead of loaded.
            if (_message == null || _handle.isExpired(now)) {
                m_adapter.removeMessageHandle(_handle);
                continue;
            }
            _handle.setMessage(_message);
            list.add(_handle);
            lease(_handle, now);
        }
    }

    /**
     * Forgets every destination, subscription and message held in memory.
     */
    public synchronized void reset()
    {
        m_queues.clear();
        m_topics.clear();
        m_topicDestinations.clear();
        m_durables.clear();
        m_adapter = null;
    }

    //-------------------------------------------------------------------------
    // Destinations
    //-------------------------------------------------------------------------

    /**
     * Creates a queue or topic; with store, the destination is stored too, so that it is
     * there again after a restart.
     */
    public synchronized boolean addDestination(JmsDestination destination, boolean store)
        throws JMSException
    {
        String _name = destination.getName();
        if (destination instanceof JmsQueue) {
            if (!m_queues.containsKey(_name))
                m_queues.put(_name, new MessageList(_name, destination));
        } else if (!m_topics.containsKey(_name)) {
            m_topics.put(_name, new Vector());
            m_topicDestinations.put(_name, destination);
        }
        // Stored only when the adapter lacks it, so adding an existing destination writes nothing
        // twice.
        if (store && m_adapter != null && !m_adapter.checkDestination(_name))
            m_adapter.addDestination(_name, destination instanceof JmsQueue);
        // Always true; an existing destination of that name is kept as it is.
        return true;
    }

    /**
     * Removes the queue or topic of that name with the messages waiting in it.
     */
    public synchronized boolean removeDestination(String name) throws JMSException
    {
        boolean _found = false;
        // A name is looked up both as a queue and as a topic.
        MessageList _queue = (MessageList)m_queues.remove(name);
        if (_queue != null) {
            _found = true;
            discard(_queue);
        }
        Vector _subscriptions = (Vector)m_topics.remove(name);
        m_topicDestinations.remove(name);
        if (_subscriptions != null) {
            _found = true;
            for (int i = 0; i < _subscriptions.size(); i++) {
                MessageList _list = (MessageList)_subscriptions.elementAt(i);
                // Discarded before the name leaves m_durables, so storable still sees the handles
                // as durable and their stored copies are removed.
                discard(_list);
                if (_list.isDurable()) {
                    m_durables.remove(_list.getName());
                    if (m_adapter != null)
                        m_adapter.removeDurableConsumer(_list.getName());
                }
            }
        }
        // This is removed from the store even when nothing of that name was in memory.
        if (m_adapter != null && m_adapter.checkDestination(name))
            m_adapter.removeDestination(name);
        return _found;
    }

    /**
     * Returns the queues and topics, but the temporary ones.
     */
    public synchronized Vector getDestinations()
    {
        Vector _destinations = new Vector();
        Iterator _queues = m_queues.values().iterator();
        while (_queues.hasNext())
            _destinations.add(((MessageList)_queues.next()).getDestination());
        _destinations.addAll(m_topicDestinations.values());
        Iterator _iterator = _destinations.iterator();
        while (_iterator.hasNext()) {
            if (((JmsDestination)_iterator.next()).isTemporaryDestination())
                _iterator.remove();
        }
        return _destinations;
    }

    public synchronized boolean hasDestination(JmsDestination destination)
    {
        if (destination instanceof JmsQueue)
            return m_queues.containsKey(destination.getName());
        return m_topics.containsKey(destination.getName());
    }

    /**
     * Returns the list of a queue; a temporary queue is made on first use.
     */
    public synchronized MessageList getQueue(JmsQueue queue) throws JMSException
    {
        MessageList _list = (MessageList)m_queues.get(queue.getName());
        if (_list == null) {
            // Only temporary queues are made on demand; any other queue must have been added
            // first.
            if (!queue.isTemporaryDestination())
                throw new InvalidDestinationException(RB.getString(this, "jms.messagemgr.NoSuchDestination",
                                                                   queue.getName()));
            addDestination(queue, false);
            _list = (MessageList)m_queues.get(queue.getName());
        }
        return _list;
    }

    private Vector getTopic(JmsTopic topic) throws JMSException
    {
        Vector _subscriptions = (Vector)m_topics.get(topic.getName());
        if (_subscriptions == null) {
            if (!topic.isTemporaryDestination())
                throw new InvalidDestinationException(RB.getString(this, "jms.messagemgr.NoSuchDestination",
                                                                   topic.getName()));
            addDestination(topic, false);
            _subscriptions = (Vector)m_topics.get(topic.getName());
        }
        return _subscriptions;
    }

    //-------------------------------------------------------------------------
    // Sending
    //-------------------------------------------------------------------------

    /**
     * Accepts a message: it goes into its queue, or into every subscription of its topic that
     * takes it. A persistent message is stored once, with a handle for the queue or for each
     * durable subscription.
     */
    public void send(MessageImpl message) throws JMSException
    {
        JmsDestination _destination = (JmsDestination)message.getJMSDestination();
        long _now = System.currentTimeMillis();
        // A message already expired on arrival is dropped silently, and nothing is stored.
        message.setAcceptedTime(_now);
        if (message.isExpired(_now))
            return;

        Vector _lists = new Vector();
        // Lists are chosen and handles added under the manager's lock, so a subscription opened or
        // closed meanwhile gets the message wholly or not at all.
        synchronized (this) {
            if (_destination instanceof JmsQueue) {
                _lists.add(getQueue((JmsQueue)_destination));
            } else {
                // An unknown temporary topic has no subscribers, so the message is dropped rather
                // than letting getTopic create the topic.
                if (_destination.isTemporaryDestination() && !m_topics.containsKey(_destination.getName()))
                    return;
                Vector _subscriptions = getTopic((JmsTopic)_destination);
                for (int i = 0; i < _subscriptions.size(); i++) {
                    MessageList _list = (MessageList)_subscriptions.elementAt(i);
                    if (_list.accepts(message))
                        _lists.add(_list);
                }
            }

            // The message is stored once, with its first storable handle. For example, a
            // persistent message on a topic with three matching subscriptions, two durable, gives
            // three handles in memory and one stored message with two stored handles.
            boolean _stored = false;
            for (int i = 0; i < _lists.size(); i++) {
                MessageList _list = (MessageList)_lists.elementAt(i);
                // Each list gets its own handle, so each consumer's delivery and acknowledgement
                // are kept apart.
                PersistentMessageHandle _handle = new PersistentMessageHandle(message);
                _handle.setConsumerName(_list.getName());
                if (storable(_handle)) {
                    if (!_stored)
                        m_adapter.addMessage(message);
                    _stored = true;
                    m_adapter.addMessageHandle(_handle);
                }
                _list.add(_handle);
                lease(_handle, _now);
            }
        }
    }

    /**
     * A persistent message's handle is stored when it waits in a queue or a durable
     * subscription; temporary destinations are never stored.
     */
    private boolean storable(PersistentMessageHandle handle)
    {
        // send and acknowledge both ask this, so the answer for a handle must not change while it
        // waits. Otherwise a stored handle would be left behind or never stored.
        if (m_adapter == null || !handle.isPersistent() || handle.getDestination().isTemporaryDestination())
            return false;
        // A topic handle is stored only when its consumer name is a durable subscription's name.
        return (handle.getDestination() instanceof JmsQueue) || m_durables.containsKey(handle.getConsumerName());
    }

    //-------------------------------------------------------------------------
    // Subscriptions
    //-------------------------------------------------------------------------

    /**
     * Returns the subscription a new topic subscriber consumes from. A durable subscription is
     * made once and kept; when it is subscribed again with another topic or selector, it starts
     * again empty. Only one subscriber may use a durable subscription at a time.
     */
    public synchronized MessageList subscribe(JmsTopic topic, String durableName, String selector,
                                              boolean noLocal, String connectionId)
        throws JMSException
    {
        Vector _subscriptions = getTopic(topic);
        MessageSelector _selector = MessageSelector.create(selector);
        if (durableName == null) {
            // A non-durable subscription gets a fresh UUID name, which is never in m_durables, so
            // its messages are never stored.
            MessageList _list = new MessageList(UUID.next(), topic);
            _list.setSubscriber(_selector, noLocal, connectionId);
            _list.setActive(true);
            _subscriptions.add(_list);
            return _list;
        }

        MessageList _list = (MessageList)m_durables.get(durableName);
        if (_list != null) {
            if (_list.isActive())
                throw new JMSException(RB.getString(this, "jms.messagemgr.DurableSubscriptionActive", durableName));
            // A subscription loaded from the store has no selector yet: its first subscriber
            // gives it one.
            boolean _sameTopic = _list.getDestination().getName().equals(topic.getName());
            // String.valueOf lets a missing selector on either side compare without a null check.
            boolean _sameSelector = _list.isRestored()
                || String.valueOf(_list.getSelector()).equals(String.valueOf(_selector));
            if (!_sameTopic || !_sameSelector) {
                // A change of topic or selector drops the old subscription with its waiting
                // messages, stored ones included. A new one is made below. The active check above
                // keeps unsubscribe from failing here.
                unsubscribe(durableName);
                _list = null;
            }
        }
        if (_list == null) {
            _list = new MessageList(durableName, topic);
            _list.setDurable(true);
            _subscriptions.add(_list);
            m_durables.put(durableName, _list);
            // A durable subscription of a temporary topic is never stored.
            if (m_adapter != null && !topic.isTemporaryDestination())
                m_adapter.addDurableConsumer(topic.getName(), durableName);
        }
        // Set again on reuse, so the new subscriber's selector, noLocal and connection id replace
        // the old ones.
        _list.setSubscriber(_selector, noLocal, connectionId);
        _list.setActive(true);
        return _list;
    }

    /**
     * Ends a subscriber: a non-durable subscription goes with its messages, a durable one goes
     * on collecting messages.
     */
    public synchronized void closeSubscription(MessageList list) throws JMSException
    {
        list.setActive(false);
        // A durable list stays in its topic's Vector and keeps collecting messages while inactive.
        if (!list.isDurable()) {
            Vector _subscriptions = (Vector)m_topics.get(list.getDestination().getName());
            if (_subscriptions != null)
                _subscriptions.remove(list);
            discard(list);
        }
    }

    public synchronized void unsubscribe(String durableName) throws JMSException
    {
        MessageList _list = (MessageList)m_durables.get(durableName);
        if (_list == null)
            throw new InvalidDestinationException(RB.getString(this, "jms.messagemgr.NoSuchSubscription", durableName));
        if (_list.isActive())
            throw new JMSException(RB.getString(this, "jms.messagemgr.DurableSubscriptionActive", durableName));
        // The list is discarded while the name is still in m_durables, so acknowledge still finds
        // the handles storable and removes them from the store.
        discard(_list);
        m_durables.remove(durableName);
        Vector _subscriptions = (Vector)m_topics.get(_list.getDestination().getName());
        if (_subscriptions != null)
            _subscriptions.remove(_list);
        if (m_adapter != null)
            m_adapter.removeDurableConsumer(durableName);
    }

    private void discard(MessageList list) throws JMSException
    {
        Vector _handles = list.clear();
        for (int i = 0; i < _handles.size(); i++)
            acknowledge((PersistentMessageHandle)_handles.elementAt(i));
    }

    //-------------------------------------------------------------------------
    // Consuming
    //-------------------------------------------------------------------------

    /**
     * Takes the next message of the list the selector selects; expired messages met on the way
     * are dropped.
     */
    public PersistentMessageHandle take(MessageList list, MessageSelector selector) throws JMSException
    {
        Vector _expired = new Vector();
        // Expired handles are acknowledged after the list's lock is released.
        PersistentMessageHandle _handle = list.take(selector, System.currentTimeMillis(), _expired);
        for (int i = 0; i < _expired.size(); i++)
            acknowledge((PersistentMessageHandle)_expired.elementAt(i));
        return _handle;
    }

    public Vector browse(MessageList list, MessageSelector selector)
    {
        return list.browse(selector, System.currentTimeMillis());
    }

    /**
     * The consumer is done with the message: its stored handle is removed, and the stored
     * message with its last handle.
     */
    public synchronized void acknowledge(PersistentMessageHandle handle) throws JMSException
    {
        if (m_adapter != null && storable(handle))
            m_adapter.removeMessageHandle(handle);
    }

    /**
     * Puts a message that was delivered but not acknowledged back in its place, marked as
     * redelivered.
     */
    public void requeue(PersistentMessageHandle handle) throws JMSException
    {
        // Marked redelivered even when it is then dropped as expired.
        handle.setDelivered(true);
        if (handle.isExpired(System.currentTimeMillis()))
            acknowledge(handle);
        else
            handle.getList().add(handle);
    }

    //-------------------------------------------------------------------------
    // Expiry
    //-------------------------------------------------------------------------

    private void lease(PersistentMessageHandle handle, long now)
    {
        JMSSchedulerService _scheduler = JMSSchedulerService.instance();
        // Nothing is scheduled without an expiry time or while the scheduler's status is 0. Such a
        // message is then dropped only when found expired on take or requeue.
        if (handle.getExpiryTime() == 0 || _scheduler.status == 0)
            return;
        try {
            // The delay is the time left, so an expiry 5000 ms after now gives 5000.
            _scheduler.createSchedulableEvent(handle, 3, handle.getExpiryTime() - now, this);
        } catch (Exception e) {
            // A scheduling failure is logged, and the message stays waiting.
            LoggerService.createDefaultLogger().logError(e);
        }
    }

    /**
     * A message's lease ran out: if it still waits in its list, it is taken away.
     */
    public void handleSchedulableEvent(SchedulableEvent event)
    {
        PersistentMessageHandle _handle = (PersistentMessageHandle)event.getContext();
        MessageList _list = _handle.getList();
        try {
            // remove returns false when a consumer already took the handle. Its acknowledgement
            // then stays with that consumer.
            if (_list != null && _list.remove(_handle))
                acknowledge(_handle);
        } catch (JMSException e) {
            LoggerService.createDefaultLogger().logError(e);
        }
    }
}
