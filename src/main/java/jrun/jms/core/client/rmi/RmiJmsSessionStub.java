/*
 * Each JmsSessionStubIfc method makes the same call on the remote server session and turns any
 * RemoteException into a JMSException through error; return values come back unchanged. Messages
 * travel two ways: out through sendMessage and sendMessages, and in either pulled with
 * receiveMessage and receiveMessages or pushed by the server into onMessage and onMessages, which
 * pass them to the JmsMessageListener stored by setMessageListener. close shuts the remote
 * session, stops exporting the stub and drops the listener.
 */
package jrun.jms.core.client.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc;

import solberel.util.RB;

/**
 * Client side of a session over RMI. Calls go to the session on the server; exported itself,
 * the stub is the listener the server pushes messages back to.
 */
public class RmiJmsSessionStub
    extends UnicastRemoteObject
    implements JmsSessionStubIfc, RemoteJmsMessageListenerIfc
{
    /**
     * The remote session every call goes to; set only in the constructor.
     */
    private RemoteJmsServerSessionIfc m_delegate;
    /**
     * Target of pushed messages; null until setMessageListener is called and again after a
     * successful close.
     */
    private JmsMessageListener m_listener = null;

    public RmiJmsSessionStub(RemoteJmsServerSessionIfc delegate, int port)
        throws RemoteException
    {
        // UnicastRemoteObject(port) exports the stub on the given port, with 0 letting RMI choose
        // one, so the server can call onMessage and onMessages on it as soon as it is constructed.
        super(port);
        m_delegate = delegate;
    }

    private JMSException error(RemoteException e)
    {
        // Builds the JMSException that every wrapper throws: the RemoteException's localized text
        // fills the resource-bundle message, and the RemoteException itself is linked so callers
        // can reach the cause through getLinkedException.
        JMSException _error = new JMSException(RB.getString(this, "jms.core.client.rmi.RemoteCallFailed",
                                                            e.getLocalizedMessage()));
        _error.setLinkedException(e);
        return _error;
    }

    public void close()
        throws JMSException
    {
        try {
            // The remote session is closed before the stub is unexported; unexportObject with
            // force true unexports even while remote calls are in progress. If either step throws,
            // the exception is wrapped and m_listener keeps its value.
            m_delegate.close();
            UnicastRemoteObject.unexportObject(this, true);
        } catch (RemoteException e) {
            throw error(e);
        }
        m_listener = null;
    }

    /**
     * Declared without a throws clause, narrower than the interface; it only stores the listener
     * locally and makes no remote call.
     */
    public void setMessageListener(JmsMessageListener listener)
    {
        m_listener = listener;
    }

    public String getClientId()
        throws JMSException
    {
        try {
            return m_delegate.getClientId();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public String getSessionId()
        throws JMSException
    {
        try {
            return m_delegate.getSessionId();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void acknowledgeMessage(long consumerId, String messageId)
        throws JMSException
    {
        try {
            m_delegate.acknowledgeMessage(consumerId, messageId);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void sendMessage(Message message)
        throws JMSException
    {
        try {
            m_delegate.sendMessage(message);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void sendMessages(Vector messages)
        throws JMSException
    {
        try {
            m_delegate.sendMessages(messages);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public Message receiveMessage(long consumerId, long timeout)
        throws JMSException
    {
        try {
            // The timeout goes to the server unchanged, so the calling thread stays blocked in
            // this remote call for as long as the server waits.
            return m_delegate.receiveMessage(consumerId, timeout);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public Vector receiveMessages(long consumerId, int maxMessages)
        throws JMSException
    {
        try {
            return m_delegate.receiveMessages(consumerId, maxMessages);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createQueue(JmsQueue queue)
        throws JMSException
    {
        try {
            m_delegate.createQueue(queue);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createTopic(JmsTopic topic)
        throws JMSException
    {
        try {
            m_delegate.createTopic(topic);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createReceiver(JmsQueue queue, long receiverId, String messageSelector)
        throws JMSException
    {
        try {
            m_delegate.createReceiver(queue, receiverId, messageSelector);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createSender(JmsQueue queue)
        throws JMSException
    {
        try {
            m_delegate.createSender(queue);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createBrowser(JmsQueue queue, long receiverId, String messageSelector)
        throws JMSException
    {
        try {
            m_delegate.createBrowser(queue, receiverId, messageSelector);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void deleteReceiver(long receiverId)
        throws JMSException
    {
        try {
            m_delegate.deleteReceiver(receiverId);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void deleteBrowser(long receiverId)
        throws JMSException
    {
        try {
            m_delegate.deleteBrowser(receiverId);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createSubscriber(JmsTopic topic, String durableName, long subscriberId,
                                 String messageSelector, boolean localMessagesDisabled)
        throws JMSException
    {
        try {
            // durableName and subscriberId pass through as given; later calls such as
            // deleteSubscriber, receiveMessage and enableAsynchronousDelivery name the same
            // subscriber by that id.
            m_delegate.createSubscriber(topic, durableName, subscriberId, messageSelector, localMessagesDisabled);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void createPublisher(JmsTopic topic)
        throws JMSException
    {
        try {
            m_delegate.createPublisher(topic);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void deleteSubscriber(long subscriberId)
        throws JMSException
    {
        try {
            m_delegate.deleteSubscriber(subscriberId);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void unsubscribe(String durableName)
        throws JMSException
    {
        try {
            m_delegate.unsubscribe(durableName);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void stopMessageDelivery()
        throws JMSException
    {
        try {
            m_delegate.stopMessageDelivery();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void startMessageDelivery()
        throws JMSException
    {
        try {
            m_delegate.startMessageDelivery();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void enableAsynchronousDelivery(long consumerId, long waittime, boolean multiple)
        throws JMSException
    {
        try {
            // Once the server starts pushing, messages arrive through onMessage or onMessages of
            // this stub, so setMessageListener must have been called before this.
            m_delegate.enableAsynchronousDelivery(consumerId, waittime, multiple);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void recover()
        throws JMSException
    {
        try {
            m_delegate.recover();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void commit(String[] messageIDs)
        throws JMSException
    {
        try {
            // This overload sends the listed message ids to the server's commit; commit() with no
            // arguments makes the remote call with none.
            m_delegate.commit(messageIDs);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void commit()
        throws JMSException
    {
        try {
            m_delegate.commit();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void rollback(String[] messageIDs)
        throws JMSException
    {
        try {
            // This overload sends the listed message ids to the server's rollback; rollback() with
            // no arguments makes the remote call with none.
            m_delegate.rollback(messageIDs);
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    public void rollback()
        throws JMSException
    {
        try {
            m_delegate.rollback();
        } catch (RemoteException e) {
            throw error(e);
        }
    }

    //-------------------------------------------------------------------------
    // RemoteJmsMessageListenerIfc: messages pushed by the server
    //-------------------------------------------------------------------------

    public void onMessage(Message message)
        throws RemoteException
    {
        // Called by the server on an RMI thread, not the client's own; with no listener set,
        // before setMessageListener or after close, m_listener is null and the call fails with
        // NullPointerException.
        m_listener.onMessage(message);
    }

    public void onMessages(Vector messages)
        throws RemoteException
    {
        // Same as onMessage for a batch; the Vector goes to the listener as received.
        m_listener.onMessages(messages);
    }
}
