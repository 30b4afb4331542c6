package jrun.jms.core.client;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Client side of a session on the server, over one transport. Consumers are named by the ids
 * the client session gives them.
 */
public interface JmsSessionStubIfc
{
    public String getClientId() throws JMSException;

    public String getSessionId() throws JMSException;

    public void close() throws JMSException;

    /**
     * consumerId is the id the client session gave the consumer; messageId names the message being
     * acknowledged for it.
     */
    public void acknowledgeMessage(long consumerId, String messageId) throws JMSException;

    public void sendMessage(Message message) throws JMSException;

    public void sendMessages(Vector messages) throws JMSException;

    /**
     * Takes the next message for the consumer, waiting up to timeout milliseconds: 0 waits
     * until one arrives, a negative timeout does not wait.
     */
    public Message receiveMessage(long consumerId, long timeout) throws JMSException;

    public Vector receiveMessages(long consumerId, int maxMessages) throws JMSException;

    public void createQueue(JmsQueue queue) throws JMSException;

    public void createTopic(JmsTopic topic) throws JMSException;

    /**
     * receiverId becomes the consumer id that later receive, acknowledge and delete calls pass
     * back.
     */
    public void createReceiver(JmsQueue queue, long receiverId, String messageSelector)
        throws JMSException;

    public void createSender(JmsQueue queue) throws JMSException;

    public void createBrowser(JmsQueue queue, long receiverId, String messageSelector)
        throws JMSException;

    public void deleteReceiver(long receiverId) throws JMSException;

    public void deleteBrowser(long receiverId) throws JMSException;

    /**
     * subscriberId is the consumer id for later calls; durableName is the name unsubscribe takes
     * to remove the subscription.
     */
    public void createSubscriber(JmsTopic topic, String durableName, long subscriberId,
                                 String messageSelector, boolean localMessagesDisabled)
        throws JMSException;

    public void createPublisher(JmsTopic topic) throws JMSException;

    public void deleteSubscriber(long subscriberId) throws JMSException;

    public void unsubscribe(String durableName) throws JMSException;

    /**
     * Pauses delivery to the session's consumers until startMessageDelivery is called.
     */
    public void stopMessageDelivery() throws JMSException;

    public void startMessageDelivery() throws JMSException;

    public void setMessageListener(JmsMessageListener listener) throws JMSException;

    /**
     * Has the server push the consumer's messages to the session's listener; a negative wait
     * time stops it.
     */
    public void enableAsynchronousDelivery(long consumerId, long waittime, boolean multiple)
        throws JMSException;

    public void recover() throws JMSException;

    /**
     * Both commit and rollback come with and without a list of message ids.
     */
    public void commit(String[] messageIDs) throws JMSException;

    public void commit() throws JMSException;

    public void rollback(String[] messageIDs) throws JMSException;

    public void rollback() throws JMSException;
}
