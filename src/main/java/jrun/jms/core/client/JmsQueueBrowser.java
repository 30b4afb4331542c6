package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import solberel.util.RB;

/**
 * Browser that is its own Enumeration, buffering messages fetched from the session in a local
 * list.
 */
class JmsQueueBrowser extends JmsMessageConsumer implements QueueBrowser,
                                                           Enumeration
{

    JmsQueueBrowser(JmsQueueSession session, long clientId,
                    JmsQueue queue, String selector)
    throws JMSException
    {
        super(session, clientId, selector);

        if (queue != null)
            _queue = queue;
        else
            throw new JMSException(RB.getString(
               this, "jms.qbrowser.NeedValidQueue"));
    }

    public Queue getQueue()
    throws JMSException {
        return _queue;
    }

    public Enumeration getEnumeration()
    throws JMSException {
        return this;
    }

    public void close()
    throws JMSException {
        // A second close returns here, since the fields below are already null.
        if (isClosed())
            return;
        // Remove this browser from the session's array
        ((JmsQueueSession)_session).removeBrowser(this);
        _queue = null;
        _messages.clear();
        _messages = null;

        super.close();
    }

    public synchronized void destroy()
    throws JMSException {
        _queue = null;
        // close() may already have set the list to null.
        if (_messages != null)
            _messages.clear();
        _messages = null;

        super.destroy();
    }

    // Browsers don't receive messages the same way receivers do so the
    // onMessage call must throw a runtime exception.
    public synchronized void onMessage(Message message) {
        throw new RuntimeException(RB.getString(
            this, "jms.qbrowser.OnMessageCalled"));
    }

    // Returns the negation of isEmpty(), which fetches more messages
    // from the session when the local list is empty.
    public boolean hasMoreElements()
    {
        return !isEmpty();
    }

    // Returns the next message, fetching more from the session when the
    // local list is empty, or null if there are no more elements.
    public synchronized Object nextElement()
    {
        // Returns null, not NoSuchElementException, once nothing more can be fetched.
        if (!isEmpty()) {
            return _messages.removeFirst();
        }

        return null;
    }

    public JmsDestination getJmsDestination() {
        return _queue;
    }
    
    // Refills the local list in blocks of up to 20 messages when it is empty
    private boolean isEmpty()
    {
        // The session is asked for more only after the local list is drained.
        if (!_messages.isEmpty())
            return false;

        Vector messages = null;
        try {
            messages =
                _session.retrieveMessages(this.getClientId(), 20);
        } catch (JMSException ex) {
            // A fetch error is logged and treated as no more messages.
            getLogger().logError(
                RB.getString(this,
                "jms.qbrowser.ErrorInIsEmpty",
                ex.getLocalizedMessage())
            );
        }

        // If messages were retrieved, put them in the local list to
        // expedite Enumeration calls
        if (messages != null && messages.size() > 0) {
            while (messages.size() > 0) {
                _messages.addLast(messages.remove(0));
            }
        }

        return _messages.isEmpty();
    }

    // Stores retrieved messages locally for the Enumeration calls.
    private LinkedList _messages = new LinkedList();
    private JmsQueue _queue = null;
    
}
