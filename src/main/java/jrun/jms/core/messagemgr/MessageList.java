package jrun.jms.core.messagemgr;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.server.JmsServerSession;

/**
 * The messages waiting for one consumer: a queue, whose receivers share it, or one subscription
 * of a topic. A subscription filters what is published by its selector and, with noLocal, drops
 * what its own connection published. Sessions that consume from the list are told when a
 * message arrives.
 */
public class MessageList
{
    private String m_name;
    private JmsDestination m_destination;
    /**
     * Handles in delivery order. add keeps them sorted by goesBefore.
     */
    private LinkedList m_handles = new LinkedList();
    /**
     * A Vector, so sessions can be added and removed without the list's own lock.
     */
    private Vector m_sessions = new Vector();

    // Subscriptions only
    private MessageSelector m_selector = null;
    private boolean m_noLocal = false;
    private String m_connectionId = null;
    private boolean m_durable = false;
    private boolean m_active = false;
    private boolean m_restored = false;

    MessageList(String name, JmsDestination destination)
    {
        m_name = name;
        m_destination = destination;
    }

    public String getName()
    {
        return m_name;
    }

    public JmsDestination getDestination()
    {
        return m_destination;
    }

    boolean isDurable()
    {
        return m_durable;
    }

    void setDurable(boolean durable)
    {
        m_durable = durable;
    }

    boolean isActive()
    {
        return m_active;
    }

    void setActive(boolean active)
    {
        m_active = active;
    }

    boolean isRestored()
    {
        return m_restored;
    }

    void setRestored(boolean restored)
    {
        m_restored = restored;
    }

    MessageSelector getSelector()
    {
        return m_selector;
    }

    void setSubscriber(MessageSelector selector, boolean noLocal, String connectionId)
    {
        m_selector = selector;
        m_noLocal = noLocal;
        m_connectionId = connectionId;
        // A real subscriber replaces what a restored subscription stood for, so it is no longer
        // treated as restored.
        m_restored = false;
    }

    /**
     * Whether a message published to the topic belongs in this subscription.
     */
    boolean accepts(jrun.jms.core.message.MessageImpl message)
    {
        // noLocal drops a message only when both connection ids are known and equal.
        if (m_noLocal && m_connectionId != null && m_connectionId.equals(message.getConnectionId()))
            return false;
        return m_selector == null || m_selector.matches(message);
    }

    public void addSession(JmsServerSession session)
    {
        // A session registered twice is still told only once per arrival.
        if (!m_sessions.contains(session))
            m_sessions.add(session);
    }

    public void removeSession(JmsServerSession session)
    {
        m_sessions.remove(session);
    }

    /**
     * Puts a handle in its place by priority and arrival, and tells the consuming sessions.
     */
    void add(PersistentMessageHandle handle)
    {
        synchronized (this) {
            handle.setList(this);
            ListIterator _iterator = m_handles.listIterator();
            // The walk stops at the first handle the new one goes before, and stepping back puts
            // the new handle in front of it. If goesBefore is false for every handle, the new one
            // goes at the end.
            while (_iterator.hasNext()) {
                if (handle.goesBefore((PersistentMessageHandle)_iterator.next())) {
                    _iterator.previous();
                    break;
                }
            }
            _iterator.add(handle);
        }
        // Sessions are told after the lock is released, from a snapshot. A session may then take
        // from this list, or join or leave it, while being told.
        Object[] _sessions = m_sessions.toArray();
        for (int i = 0; i < _sessions.length; i++)
            ((JmsServerSession)_sessions[i]).messageArrived();
    }

    /**
     * Takes the first handle whose message the selector selects. Handles found expired are
     * taken away into expired.
     */
    synchronized PersistentMessageHandle take(MessageSelector selector, long now, Vector expired)
    {
        Iterator _iterator = m_handles.iterator();
        while (_iterator.hasNext()) {
            PersistentMessageHandle _handle = (PersistentMessageHandle)_iterator.next();
            // Expired handles met before a match are removed even if the selector would skip them.
            // The caller acknowledges them.
            if (_handle.isExpired(now)) {
                _iterator.remove();
                expired.add(_handle);
            } else if (selector == null || selector.matches(_handle.getMessage())) {
                _iterator.remove();
                return _handle;
            }
        }
        return null;
    }

    synchronized boolean remove(PersistentMessageHandle handle)
    {
        // False when the handle was already taken, which tells an expiry event that a consumer got
        // there first.
        return m_handles.remove(handle);
    }

    /**
     * Returns the handles whose message the selector selects, leaving them in place.
     */
    synchronized Vector browse(MessageSelector selector, long now)
    {
        Vector _result = new Vector();
        Iterator _iterator = m_handles.iterator();
        while (_iterator.hasNext()) {
            PersistentMessageHandle _handle = (PersistentMessageHandle)_iterator.next();
            if (!_handle.isExpired(now) && (selector == null || selector.matches(_handle.getMessage())))
                _result.add(_handle);
        }
        return _result;
    }

    synchronized Vector clear()
    {
        // The handles are returned as a copy so the caller can acknowledge them outside this lock.
        Vector _handles = new Vector(m_handles);
        m_handles.clear();
        return _handles;
    }

    public synchronized int size()
    {
        return m_handles.size();
    }
}
