/*
 * Declares the server side of a client session as an RMI remote interface, so every call can fail
 * with RemoteException as well as JMSException. Through it a client registers destinations,
 * consumers and producers, sends and receives messages, and controls acknowledgement, transactions
 * and delivery. Consumers carry long ids that the caller supplies when it creates a receiver,
 * browser or subscriber. The caller passes the same id again to the receive, acknowledge, delete
 * and delivery calls.
 */
package jrun.jms.core.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.client.rmi.RemoteJmsMessageListenerIfc;

/**
 * A client's session on the server, reached over RMI; messages are pushed back to the
 * client's listener.
 */
public interface RemoteJmsServerSessionIfc extends Remote
{
    public String getClientId() throws RemoteException;

    public String getSessionId() throws RemoteException, JMSException;

    public void close() throws RemoteException, JMSException;

    /**
     * The consumer id is the one the caller gave when it created that receiver, browser or
     * subscriber.
     */
    public void acknowledgeMessage(long consumerId, String messageId) throws RemoteException, JMSException;

    public void sendMessage(Message message) throws RemoteException, JMSException;

    public void sendMessages(Vector messages) throws RemoteException, JMSException;

    /**
     * Takes a timeout and yields one message; receiveMessages instead takes a cap on how many to
     * return.
     */
    public Message receiveMessage(long consumerId, long timeout) throws RemoteException, JMSException;

    public Vector receiveMessages(long consumerId, int maxMessages) throws RemoteException, JMSException;

    public void createQueue(JmsQueue queue) throws RemoteException, JMSException;

    public void createTopic(JmsTopic topic) throws RemoteException, JMSException;

    /**
     * The caller chooses the receiver id here and uses it later to receive from, acknowledge for
     * or delete this receiver.
     */
    public void createReceiver(JmsQueue queue, long receiverId, String messageSelector)
        throws RemoteException, JMSException;

    /**
     * Senders and publishers are registered by destination alone, with no caller-supplied id.
     */
    public void createSender(JmsQueue queue) throws RemoteException, JMSException;

    public void createBrowser(JmsQueue queue, long browserId, String messageSelector)
        throws RemoteException, JMSException;

    public void deleteReceiver(long receiverId) throws RemoteException, JMSException;

    public void deleteSender(long senderId) throws RemoteException, JMSException;

    public void deleteBrowser(long browserId) throws RemoteException, JMSException;

    /**
     * The subscriber id plays the same role as a receiver id; noLocal is passed as its own flag
     * beside the selector.
     */
    public void createSubscriber(JmsTopic topic, String name, long subscriberId, String messageSelector,
                                 boolean noLocal)
        throws RemoteException, JMSException;

    public void createPublisher(JmsTopic topic) throws RemoteException, JMSException;

    public void deleteSubscriber(long subscriberId) throws RemoteException, JMSException;

    /**
     * Publishers are removed by topic, the same argument createPublisher took, whereas receivers,
     * browsers and subscribers are removed by id.
     */
    public void deletePublisher(JmsTopic topic) throws RemoteException, JMSException;

    public void unsubscribe(String subscriptionName) throws RemoteException, JMSException;

    public void stopMessageDelivery() throws RemoteException, JMSException;

    public void startMessageDelivery() throws RemoteException, JMSException;

    public void recover() throws RemoteException, JMSException;

    public void commit(String[] messageIds) throws RemoteException, JMSException;

    public void commit() throws RemoteException, JMSException;

    public void rollback() throws RemoteException, JMSException;

    public void rollback(String[] messageIds) throws RemoteException, JMSException;

    /**
     * Handing the client's remote listener to the server is what lets messages be pushed back
     * instead of fetched with receiveMessage.
     */
    public void setMessageListener(RemoteJmsMessageListenerIfc listener) throws RemoteException, JMSException;

    public void enableAsynchronousDelivery(long consumerId, long interval, boolean always)
        throws RemoteException, JMSException;
}
