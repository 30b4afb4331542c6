package jrun.jms.core.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

import jrun.jms.core.client.JmsMessageListener;
import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.client.rmi.RemoteJmsMessageListenerIfc;
import jrun.jms.core.server.ClientDisconnectionException;
import jrun.jms.core.server.JmsServerSession;

import solberel.util.RB;

/**
   <i>Administered (non)transactional message session.

   <b>Serializability:</b> <i>This class is a callback.</i>

   <b>Exception handling:</b> <i>This class provides
   <code>JMSException</code>s to the client.</i>
   @memo
*/

public class RmiJmsServerSession 
    extends UnicastRemoteObject
    implements RemoteJmsServerSessionIfc, JmsMessageListener {

    /**
       @param delegate 
       @param port 
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public RmiJmsServerSession(JmsServerSession delegate, 
			       int port)
	throws JMSException, 
	       RemoteException {

	// UnicastRemoteObject's constructor exports this object, so a RemoteException can occur here
	// before the delegate check runs.
	super(port);

	// A null delegate is rejected, so delegate_ is non-null for every later call.
	if (delegate != null)
	    delegate_ = delegate;
	else
	    throw new JMSException(RB.getString(this, "jms.core.server.rmi.CannotCreateWithNullSession"));
    }

    /**
       @exceptions RemoteException 
    */

    public synchronized String getClientId() 
	throws RemoteException {
	// Most methods are synchronized on this object, so calls arriving over RMI on one session run
	// one at a time.
	return (delegate_.getClientId());
    }

    /**
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized String getSessionId() 
	throws JMSException, 
	       RemoteException {
	return (delegate_.getSessionId());
    }

    /**
       Close the session.
    
       @exceptions JMSException If session could not be closed properly
       @exceptions RemoteException
    */

    public synchronized void close() 
	throws JMSException, RemoteException {
	// The client listener is dropped before the delegate closes. Any delivery after this point
	// raises ClientDisconnectionException instead of reaching the client.
	listener_ = null;
	delegate_.close();
    }

    /**
       Acknowledge the message with <code>messageId</code> ID from
       consumer with <code>clientId</code> ID.
    
       @param clientId Consumer ID
       @param messageId Acknowledgment ID
       @exceptions JMSException If acknowledge failed for some reason
       @exceptions RemoteException
    */

    public synchronized void acknowledgeMessage(long clientId, 
						String messageId) 
	throws JMSException, 
	       RemoteException {

	delegate_.acknowledgeMessage(clientId, messageId);
    }

    /**
       Send message.
    
       @param message Message to send
       @exceptions JMSException If messages could not be sent
       @exceptions RemoteException
    */

    public synchronized void sendMessage(Message message) 
	throws JMSException, 
	       RemoteException {
	delegate_.sendMessage(message);
    }

    /**
       Send messages.
    
       @param messages Messages to send
       @exceptions JMSException If messages could not be sent
       @exceptions RemoteException
    */

    public synchronized void sendMessages(Vector messages) 
	throws JMSException, 
	       RemoteException {

	delegate_.sendMessages(messages);
    }

    /**
       Receive message for consumer with <code>id</code> for up to <code>timeout</code>
       milliseconds.
       
       @param id Destination consumer ID
       @param timeout Timeout in milliseconds; use 0 for infinity
       @return message Message received from sender
       @exceptions JMSException If message could not be received
       @exceptions RemoteException 
    */

    public Message receiveMessage(long id, 
				  long timeout)
	throws JMSException, 
	       RemoteException {

	// Not synchronized. A receive that waits for its timeout does not hold this object's lock, so
	// the synchronized calls, close included, can still proceed meanwhile.
	return (delegate_.receiveMessage(id, timeout));
    }
    
    /**
       Receive up to <code>count</code> messages for consumer with <code>id</code>.
       
       @param id Destination consumer ID
       @param count Number of messages to receive
       @return messages Messages received from sender
       @exceptions JMSException If messages could not be received
       @exceptions RemoteException 
    */

    public Vector receiveMessages(long id, 
				  int count)
	throws JMSException, 
	       RemoteException {

	// Also unsynchronized, so a batch receive does not block the synchronized methods.
	return (delegate_.receiveMessages(id, count));
    }

    /**
       Create queue.
    
       @param queue Queue to send messages to
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized void createQueue(JmsQueue queue)
	throws JMSException, 
	       RemoteException {

	delegate_.createQueue(queue);
    }

    /**
       Create topic.
    
       @param topic Topic to use
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized void createTopic(JmsTopic topic)
	throws JMSException, 
	       RemoteException {

	delegate_.createTopic(topic);
    }

    /**
       Create receiver for queue.
    
       @param queue Queue to receive messages from
       @param id Consumer's ID
       @param selector Selector expression
       @exceptions JMSException If queue not found
       @exceptions RemoteException 
    */

    public synchronized void createReceiver(JmsQueue queue,
					    long id,
					    String selector) 
	throws JMSException, 
	       RemoteException {		  

	delegate_.createReceiver(queue, id, selector);
    }

    /**
       Create sender for queue.
    
       @param queue Queue to send messages to
       @exceptions JMSException If queue not found
       @exceptions RemoteException 
    */

    public synchronized void createSender(JmsQueue queue)
	throws JMSException, 
	       RemoteException {		   

	delegate_.createSender(queue);
    }

    /**
       Create browser for queue.
    
       @param queue Queue to browse messages from
       @exceptions JMSException If queue not found
    */

    public synchronized void createBrowser(JmsQueue queue, 
					   long id,
					   String selector) 
	throws JMSException {

	delegate_.createBrowser(queue, id, selector);
    }

    /**
       Remove receiver.
       
       @param clientId Client ID
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized void deleteReceiver(long clientId)
	throws JMSException, 
	       RemoteException {

	delegate_.deleteReceiver(clientId);
    }

    /**
       Remove sender.
       
       @param clientId Client ID
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized void deleteSender(long clientId)
	throws JMSException, 
	       RemoteException {

	delegate_.deleteSender(clientId);
    }

    /**
       Remove browser.
       
       @param clientId Client ID
       @exceptions JMSException 
    */

    public synchronized void deleteBrowser(long clientId)
	throws JMSException {

	delegate_.deleteBrowser(clientId);
    }

    /**
       Create subscriber for topic.
       Optionally set name so subscription is durable.
    
       @param topic Topic to subscribe to
       @param name Subscriber's name
       @param id Consumer's ID
       @param selector Selector expression
       @exceptions JMSException If topic not found
       @exceptions RemoteException 
    */

    public synchronized void createSubscriber(JmsTopic topic,
					      String name,
					      long id,
					      String selector,
					      boolean noLocal) 
	throws JMSException, 
	       RemoteException {

	delegate_.createSubscriber(topic, name, id, selector, noLocal);
    }

    /**
       Create publisher for topic.
    
       @param topic Topic to send messages to
       @exceptions JMSException If topic not found
       @exceptions RemoteException 
    */

    public synchronized void createPublisher(JmsTopic topic)
	throws JMSException, 
	       RemoteException {

	delegate_.createPublisher(topic);
    }

    /**
       Remove subscriber.
       
       @param clientId Client ID
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized void deleteSubscriber(long clientId)
	throws JMSException, 
	       RemoteException {

	delegate_.deleteSubscriber(clientId);
    }

    /**
       Remove publisher.
       
       @param topic Topic of the publisher
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public synchronized void deletePublisher(JmsTopic topic)
	throws JMSException, 
	       RemoteException {

	delegate_.deletePublisher(topic);
    }

    /**
       Unsubscribe.
       
       @param subscriptionName Subscription name
       @exceptions JMSException 
    */

    public synchronized void unsubscribe(String subscriptionName)
	throws JMSException {

	delegate_.unsubscribe(subscriptionName);
    }

    /**
       When asynchronous message delivery is in use, this method
       temporarily stops the reception of incoming messages.
    
       @exceptions JMSException If messages could not be stopped
       @exceptions RemoteException 
    */

    public synchronized void stopMessageDelivery() 
	throws JMSException, 
	       RemoteException {
	delegate_.stopMessageDelivery();
    }

    /**
       When asynchronous message delivery is in use, this method
       restarts the reception of incoming messages.
    
       @exceptions JMSException If messages could not be started
       @exceptions RemoteException 
    */

    public synchronized void startMessageDelivery() 
	throws JMSException, 
	       RemoteException {
	delegate_.startMessageDelivery();
    }

    /**
       Recover transactional or non-transactional session.
    
       @exceptions JMSException If session could not be recovered properly
       @exceptions RemoteException
    */

    public synchronized void recover() 
	throws JMSException, 
	       RemoteException {
	delegate_.recover();
    }
    
    /**
       Commit transactional session.
    
       @exceptions JMSException If session could not be committed properly
       @exceptions RemoteException
    */

    public synchronized void commit(String[] messageIds) 
	throws JMSException, 
	       RemoteException {

	delegate_.commit(messageIds);
    }
    
    /**
       Commit transactional session.
    
       @exceptions JMSException If session could not be committed properly
       @exceptions RemoteException
    */

    public synchronized void commit() 
	throws JMSException, 
	       RemoteException {
	delegate_.commit();
    }
    
    /**
       Rollback transactional session.
    
       @exceptions JMSException If session could not be rolled back
       @exceptions RemoteException
    */

    public synchronized void rollback()  
	throws JMSException, 
	       RemoteException {
	delegate_.rollback();
    }

    /**
       Rollback transactional session.
    
       @exceptions JMSException If session could not be rolled back
       @exceptions RemoteException
    */

    public synchronized void rollback(String[] messageIds)  
	throws JMSException, 
	       RemoteException {
	delegate_.rollback(messageIds);
    }

    /**
       This method sets consumer-side message listener.

       @param listener Client-side message listener
       @exceptions JMSException If listener could not be set
       @exceptions RemoteException 
     */

    public synchronized void setMessageListener(RemoteJmsMessageListenerIfc listener)
	throws JMSException, 
	       RemoteException {
	// Stores the client's listener and registers this object with the delegate. Deliveries then
	// arrive through onMessage and onMessages and are forwarded over RMI. Calling this again
	// replaces the earlier listener.
	listener_ = listener;
	delegate_.setMessageListener(this);
    }

    /**
       This method registers a session-level messages for asynchronous 
       delivery.

       @param clientId Consumer id
       @exceptions JMSException 
       @exceptions RemoteException 
    */

    public void enableAsynchronousDelivery(long clientId,
					   long interval,
					   boolean always)
	throws JMSException, 
	       RemoteException {

	// Unsynchronized. The interval and always arguments pass through unchanged.
	delegate_.enableAsynchronousDelivery(clientId, interval, always);
    }

    /**
       Callback to client.

       @see jrun.jms.core.client.JmsMessageListener
    */

    public void onMessage(Message message) {
	// onMessage declares no checked exceptions, so both a failed callback and a missing listener
	// are reported as the unchecked ClientDisconnectionException, which propagates to whoever
	// delivered the message.
	if (listener_ != null) {
	    try {
		listener_.onMessage(message);
	    } catch (RemoteException ex) {
		// A RemoteException from the client callback is converted here, and its localized message
		// is carried into the new exception.
		throw new ClientDisconnectionException(RB.getString(this, "jms.core.server.rmi.OnMessageFailed", ex.getLocalizedMessage()));
	    }
	}
	else
	    throw new ClientDisconnectionException(RB.getString(this, "jms.core.server.rmi.NoListener"));
    }

    /**
       Callback to client.

       @see jrun.jms.core.client.JmsMessageListener
    */

    public void onMessages(Vector messages) {
	// Same rules as onMessage, applied to a batch sent in a single remote call.
	if (listener_ != null) {
	    try {
		listener_.onMessages(messages);
	    } catch (RemoteException ex) {
		throw new ClientDisconnectionException(RB.getString(this, "jms.core.server.rmi.OnMessageFailed", ex.getLocalizedMessage()));
	    }
	}
	else
	    throw new ClientDisconnectionException(RB.getString(this, "jms.core.server.rmi.NoListener"));
    }

    /**
     * delegate_ is set once in the constructor. listener_ stays null until setMessageListener and
     * goes back to null on close.
     */
    private JmsServerSession delegate_ = null;
    private RemoteJmsMessageListenerIfc listener_ = null;

}
