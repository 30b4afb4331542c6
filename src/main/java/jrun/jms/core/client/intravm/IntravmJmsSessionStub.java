/*
 * In-VM session stub that forwards each session call to a server session object and also serves as
 * that session's message listener. At the boundary it clones messages: on `sendMessage`,
 * `receiveMessage`, `receiveMessages`, `onMessage` and `onMessages`, so client and server do not
 * share the same message objects. `sendMessages` and the remaining calls pass their arguments
 * through unchanged. Every message passed through a cloning path must be a `MessageImpl`, since
 * each is cast before cloning. `close` nulls both references, after which any forwarded call hits
 * a null delegate.
 */
package jrun.jms.core.client.intravm;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.message.MessageImpl;
import jrun.jms.core.server.JmsServerSession;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

public class IntravmJmsSessionStub
    implements JmsSessionStubIfc, JmsMessageListener
{
    /**
     * Client-side target for server deliveries; null until `setMessageListener` is called and
     * again after `close`.
     */
    private JmsMessageListener listener_ = null;
    private JmsServerSession delegate_ = null;

    //-------------------------------------------------------------------------

    IntravmJmsSessionStub(JmsServerSession session)
        throws JMSException
    {
        // Rejects a null server session so every forwarded call has a delegate until `close`.
        if (session != null)
        {
            delegate_ = session;
        }
        else
        {
            throw new JMSException(RB.getString(this, "jms.core.client.intravm." +
                                                "NullSessionCannotCreateStub"));
        }
    }

    //-------------------------------------------------------------------------
    // JmsSessionStubIfc interface implementation
    //-------------------------------------------------------------------------

    public String getClientId()
        throws JMSException
    {
        return delegate_.getClientId();
    }

    public String getSessionId()
        throws JMSException
    {
        return delegate_.getSessionId();
    }

    public void beforeClose()
        throws JMSException
    {
        // NOOP
    }

    public void close()
        throws JMSException
    {
        // The server session closes first; if that throws, both references are left in place.
        delegate_.close();

        listener_ = null;
        delegate_ = null;
    }

    public void acknowledgeMessage(long consumerClientId, String messageID)
        throws JMSException
    {
        delegate_.acknowledgeMessage(consumerClientId, messageID);
    }

    public void sendMessage(Message message)
        throws JMSException
    {
        Message messageCopy = null;

        try
        {
            // The server receives a clone, so later changes the client makes to its message do not
            // reach the stored copy; a clone failure is rethrown with the cause linked.
            messageCopy = (Message)(((MessageImpl)message).clone());
        }
        catch (CloneNotSupportedException exception)
        {
            JMSException error = new JMSException(exception.getMessage());
            error.setLinkedException(exception);
            throw error;
        }

        delegate_.sendMessage(messageCopy);
    }

    public void sendMessages(Vector messages)
        throws JMSException
    {
        // Unlike `sendMessage`, the vector and its messages are passed to the server without
        // copying.
        delegate_.sendMessages(messages);
    }

    public Message receiveMessage(long consumerClientId, long timeout)
        throws JMSException
    {
        Message message = delegate_.receiveMessage(consumerClientId, timeout);

        Message messageCopy = null;

        // A null result, such as when nothing arrives before the timeout, is returned as null
        // without cloning.
        if (message != null)
        {
            try
            {
                messageCopy = (Message)(((MessageImpl)message).clone());
            }
            catch (CloneNotSupportedException exception)
            {
                JMSException error = new JMSException(exception.getMessage());
                error.setLinkedException(exception);
                throw error;
            }
        }

        return messageCopy;
    }

    public Vector receiveMessages(long consumerClientId, int maxMessages)
        throws JMSException
    {
        Vector messages = delegate_.receiveMessages(consumerClientId, maxMessages);

        Vector messageCopies = new Vector();

        // Copies keep the server's order; the index moves only after a successful clone, and a
        // failure throws, discarding any copies already made. An empty result yields a new empty
        // vector.
        if (messages.size() > 0)
        {
            int index = 0;
            while (index < messages.size())
            {
                Message messageCopy = null;
                Message message = (MessageImpl)(messages.elementAt(index));

                try
                {
                    messageCopy = (MessageImpl)(((MessageImpl)message).clone());
                    messageCopies.addElement(messageCopy);

                    index++;
                }
                catch (CloneNotSupportedException exception)
                {
                    JMSException error = new JMSException(exception.getMessage());
                    error.setLinkedException(exception);
                    throw error;
                }
            }
        }

        return messageCopies;
    }

    // PTP specific methods
    public void createQueue(JmsQueue queue)
        throws JMSException
    {
        // Destination and consumer setup calls below are handed to the server session unchanged,
        // keyed by the ids the client session assigned.
        delegate_.createQueue(queue);
    }

    public void createTopic(JmsTopic topic)
        throws JMSException
    {
        delegate_.createTopic(topic);
    }

    public void createReceiver(JmsQueue queue, long receiverId, String messageSelector)
        throws JMSException
    {
        delegate_.createReceiver(queue, receiverId, messageSelector);
    }

    public void createSender(JmsQueue queue)
        throws JMSException
    {
        delegate_.createSender(queue);
    }

    public void createBrowser(JmsQueue queue, long receiverId, String messageSelector)
        throws JMSException
    {
        delegate_.createBrowser(queue, receiverId, messageSelector);
    }

    public void deleteReceiver(long receiverId)
        throws JMSException
    {
        delegate_.deleteReceiver(receiverId);
    }

    public void deleteBrowser(long receiverId)
        throws JMSException
    {
        delegate_.deleteBrowser(receiverId);
    }

    // PubSub specific methods
    public void createSubscriber(JmsTopic topic, String durableName,
                                 long subscriberId, String messageSelector,
                                 boolean localMessagesDisabled)
        throws JMSException
    {
        delegate_.createSubscriber(topic, durableName, subscriberId, messageSelector,
                                   localMessagesDisabled);
    }

    public void createPublisher(JmsTopic topic)
        throws JMSException
    {
        delegate_.createPublisher(topic);
    }

    public void deleteSubscriber(long subscriberId)
        throws JMSException
    {
        delegate_.deleteSubscriber(subscriberId);
    }

    public void unsubscribe(String durableName)
        throws JMSException
    {
        delegate_.unsubscribe(durableName);
    }

    // Message delivery flow specific
    public void stopMessageDelivery()
        throws JMSException
    {
        delegate_.stopMessageDelivery();
    }

    public void startMessageDelivery()
        throws JMSException
    {
        delegate_.startMessageDelivery();
    }

    public void setMessageListener(JmsMessageListener listener)
    {
        listener_ = listener;
    }

    public void enableAsynchronousDelivery(long consumerId, long waittime, boolean multiple)
        throws JMSException
    {
        // The consumer id, wait time and multiple flag are forwarded as given.
        delegate_.enableAsynchronousDelivery(consumerId, waittime, multiple);
    }

    public void recover()
        throws JMSException
    {
        delegate_.recover();
    }

    // Transaction related methods
    public void commit(String[] messageIDs)
        throws JMSException
    {
        // The message id array is handed to the server as is, not copied.
        delegate_.commit(messageIDs);
    }

    public void commit()
        throws JMSException
    {
        delegate_.commit();
    }

    public void rollback(String[] messageIDs)
        throws JMSException
    {
        delegate_.rollback(messageIDs);
    }

    public void rollback()
        throws JMSException
    {
        delegate_.rollback();
    }

    //-------------------------------------------------------------------------
    // JmsMessageListener interface implementation
    //-------------------------------------------------------------------------

    public void onMessage(Message message)
    {
        Message messageCopy = null;

        try
        {
            // If cloning fails, the error is only logged and the listener receives null.
            messageCopy = (Message)(((MessageImpl)message).clone());
        }
        catch (CloneNotSupportedException exception)
        {
            getLogger().logError(exception);
        }

        // A listener must have been set first; delivering before `setMessageListener` or after
        // `close` dereferences null.
        listener_.onMessage(messageCopy);
    }

    public void onMessages(Vector messages)
    {
        Vector messageCopies = new Vector();

        try
        {
            // A clone failure stops the loop; the listener still gets the copies made before the
            // failure, and the remaining messages are dropped.
            Iterator iter = messages.iterator();
            while (iter.hasNext())
            {
                MessageImpl message = (MessageImpl)(iter.next());
                messageCopies.add(message.clone());
            }
        }
        catch (CloneNotSupportedException exception)
        {
            getLogger().logError(exception);
        }

        listener_.onMessages(messageCopies);
    }

    //-------------------------------------------------------------------------

    protected Logger getLogger()
    {
        // Creates a new default logger on each call; it is used only to log clone failures during
        // delivery.
        return LoggerService.createDefaultLogger();
    }

}
