package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.util.UUID;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

public abstract class JmsMessageConsumer implements MessageListener,
    MessageConsumer
{

    // Variable to hold the MessageListener implementation
    private MessageListener _messageListener = null;
    
    // Pointer to the session associated with this Consumer instance
    protected JmsSession _session = null;

    // Selector for this MessageConsumer instance
    private String _selector = null;

    // Consumer's close flag
    private boolean _closed = true;
    
    // Consumer ID.
    private String _consumerId = null;

    // Client ID.
    private long _clientId = -1;

    // Time at which the MessageListener was set.  Messages received
    // before this time are not passed to the listener.
    private long _listenerSetTimestamp = 0;

    // ID of the last message delivered, or -1 if none is known.
    private long _lastMessageDelivered = -1;

    /**
     * The constructor accepts and remembers a Session instance, a Client ID,
     * and a selector.  <code>selector</code> may be <code>null</code>.
     */
    JmsMessageConsumer(JmsSession session, long clientId, String selector)
    throws JMSException {

        if (session == null)
            throw new JMSException(RB.getString(this, "jms.msgconsumer.SessionCannotBeNull"));

        _session = session;
        _clientId = clientId;
        _selector = selector;
        _consumerId = UUID.next();
        _closed = false;
    }
        
    // Returns the abstract JmsDestination associated with this Consumer
    // instance.  Must be implemented by the derived class.
    public abstract JmsDestination getJmsDestination();

    public boolean isClosed()
    {
        return _closed;
    }

    public String getConsumerId()
    {
        return _consumerId;
    }

    public long getClientId()
    {
        return _clientId;
    }

    /**
     * This method returns this consumer's selector, <code>null</code> if
     * no selector is set.
     */
    public String getMessageSelector()
    throws JMSException
    {
        return _selector;
    }

    /**
     * This method returns the <code>MessageListener</code> instance that
     * has been set for this <code>JmsMessageConsumer</code> instance, if
     * any.
     */
    public MessageListener getMessageListener()
    throws JMSException
    {
        return _messageListener;
    }

    /**
     * This method sets the <code>MessageListener</code> for this object.
     */
    public void setMessageListener(MessageListener listener)
    throws JMSException {
        if(_closed)
            throw new javax.jms.IllegalStateException(RB.getString(
                this, "jms.msgconsumer.UsingClosedSession"));

        if (listener != null) {
            if (_messageListener != null) {
                _messageListener = listener;
            } else {
                _listenerSetTimestamp = System.currentTimeMillis();
                _messageListener = listener;
                _session.setMessageListener(this);
            }
        } else if (_messageListener != null) {
            _session.removeMessageListener(this);
            _messageListener = listener;
        }

        // Init _lastMessageDelivered to -1 so we know no message has been
        // received (and therefore can't determine which message ID was
        // the latest message received by the listener).
        _lastMessageDelivered = -1;
    }

    /**
     * Receive the next <code>Message</code> produced for this message
     * consumer.
     * This call blocks indefinitely until a message is produced or until
     * this message consumer is closed.
     */
    public synchronized Message receive()
    throws JMSException 
    {
        Message message = null;

        if(_closed)
            throw new javax.jms.IllegalStateException(RB.getString(
                this, "jms.msgconsumer.UsingClosedSession"));

        _session.blockIfConnectionStopped();

        // According to JMS specs, this is an illegal operation if
        // a MessageListener has been set.
        if (_messageListener == null) {
            while ((!_closed) && ((message = retrieveMessage()) == null)) {
                if(_session.isClosing()) break;
                
                try {
                    wait(1000);
                }
                catch (InterruptedException ex) {
                }
            } 
        } else {
            throw new JMSException(
                RB.getString(
                   this, "jms.msgconsumer.CannotReceiveListenerDefined"));
        }

        return message;        
    }

    /**
     * Receive the next <code>Message</code> produced for this message
     * consumer.
     * Check to see if a message is on the queue.  If it is return it, else
     * returns immediately.  Returns <code>null</code> if the session is
     * stopped.
     */
    public synchronized Message receiveNoWait()
    throws JMSException {
        Message message = null;

        // According to JMS specs, this is an illegal operation if
        // a MessageListener has been set.
        if (_messageListener == null) {
            if(_closed)
                throw new javax.jms.IllegalStateException(RB.getString(
                    this, "jms.msgconsumer.UsingClosedSession"));

            if (_session.isStopped())
                return null;

            message = retrieveMessage();
        } else
            throw new JMSException(
               RB.getString(
                  this, "jms.msgconsumer.CannotReceiveListenerDefined"));

        return message;        
    }

    /**
     * Receive the next <code>Message</code> produced for this message
     * consumer.  Blocks until a message arrives, the timeout expires,
     * or this message consumer is closed, which-ever comes first.
     * Check to see if a message is on the queue.  If it is return it, else
     * block until the specified time or until one is available.
     */
    public synchronized Message receive(long timeout)
    throws JMSException {
        Message message = null;
        long    count   =  timeout / 1000;

        if(_closed)
            throw new javax.jms.IllegalStateException(RB.getString(
                this, "jms.msgconsumer.UsingClosedSession"));

        // According to JMS specs, this is an illegal operation if
        // a MessageListener has been set.
        if (_messageListener == null) {
            while ((!_closed) &&
                   (_session.isStopped() || ((message = retrieveMessage()) == null))) {
                if(_session.isClosing()) break;

                try {
                    wait(1000);
                    count--;

                    // A timeout of zero never expires.
                    if (count > 0 || timeout == 0)
                        continue;

                    // This operation has timed out!
                    break;
                }
                catch (InterruptedException ex) {
                }
            } 
        } else
            throw new JMSException(
                RB.getString(this,
                    "jms.msgconsumer.CannotReceiveListenerDefined"));

        return message;        
    }

    /**
     * After this call, this message consumer can no longer be used to
     * consume messages.
     */
    public synchronized void close()
    throws JMSException {
        if (!_closed) {
            _closed = true;
            notifyAll();
            _messageListener = null;
            _session = null;
            _selector = null;
            _consumerId = null;
        }
    }

    /**
     * This method cleans up any remaining references to the current
     * message consumer's parent session.
     */
    public synchronized void destroy()
    throws JMSException {
        _closed = true;
        notifyAll();
        _messageListener = null;
        _session = null;
        _selector = null;
    }

    /**
     * This method accepts the MessageListener's onMessage call and passes
     * it to the client's MessageListener implementation.
     */
    public synchronized void onMessage(Message message) {
        try {
            if (_messageListener != null) {
                // Skip messages that were received before the
                // MessageListener was set.
                long rcvd = message.getLongProperty("JMSXRcvTimestamp");

                if (rcvd < _listenerSetTimestamp)
                    return;

                // Set _lastMessageDelivered here to keep track of what messages
                // have been delivered in case of partial recovery.
                _lastMessageDelivered = ((MessageImpl)message).getId();

                if (_session.getTransacted()) {
                    _messageListener.onMessage(message);
                } else
                    _messageListener.onMessage(message);

            }
        } catch (JMSException ex) {
            // The error is logged rather than rethrown.
            getLogger().logError(
                RB.getString(this,
                    "jms.msgconsumer.OnMessageError",
                    ex.getLocalizedMessage())
            );
        }
    }

    /**
     * This method invokes the session's retrieveMessage method to obtain the
     * next message for this consumer's client ID.
     */
    public Message retrieveMessage()
    throws JMSException
    {
        // first check if we are closing
        if(_session.isClosing()) return null;

        MessageImpl message = (MessageImpl)_session.retrieveMessage(_clientId);

        // Keep track of what messages were delivered locally
        if(message != null)
            _lastMessageDelivered = message.getId();

        return message;
        
    }

    /**
    * This method returns the ID of the last message delivered.
    */
    public long getLastMessageDelivered()
    {
        return _lastMessageDelivered;
    }
    
    protected Logger getLogger() {
        return LoggerService.createDefaultLogger();
    }

}
