/*
 * Queue sessions create consumers in a fixed order: validate the queue, take a new consumer id,
 * register the consumer with the server stub under that id, then record it locally so pushed
 * messages can be routed to it. Removal reverses this and is skipped once the session is closed.
 * Temporary queues are tagged with this session's connection, which checkQueue later uses to
 * refuse them elsewhere.
 */
package jrun.jms.core.client;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

import solberel.util.RB;

/**
 * Queue-side session: it creates receivers, senders, browsers and queues.
 */
public class JmsQueueSession extends JmsSession implements QueueSession
{
    JmsQueueSession(JmsQueueConnection connection, boolean transacted, int acknowledge)
        throws JMSException
    {
        super(connection, transacted, acknowledge);
    }

    /**
     * Builds only a client-side JmsQueue object; the queue must exist on the server.
     */
    public Queue createQueue(String queueName) throws JMSException
    {
        checkClosed("createQueue");
        // Null and empty names are refused; any other name is accepted without asking the server.
        if (queueName == null || queueName.length() == 0)
            throw new JMSException(RB.getString(this, "jms.session.invalid.queue-name"));
        return new JmsQueue(queueName);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
        return createReceiver(queue, null);
    }

    public synchronized QueueReceiver createReceiver(Queue queue, String messageSelector)
        throws JMSException
    {
        checkClosed("createReceiver");
        JmsQueue _queue = checkQueue(queue);
        JmsQueueReceiver _receiver = new JmsQueueReceiver(this, getNextConsumerId(), _queue, messageSelector);
        // If the stub call throws, addConsumer is never reached, so no local entry is left behind.
        getJmsSessionStub().createReceiver(_queue, _receiver.getClientId(), messageSelector);
        addConsumer(_receiver);
        return _receiver;
    }

    public synchronized QueueSender createSender(Queue queue) throws JMSException
    {
        checkClosed("createSender");
        JmsQueueSender _sender = new JmsQueueSender(this, (JmsQueue)queue);
        // Unlike receivers and browsers, the sender's queue does not go through checkQueue.
        getJmsSessionStub().createSender((JmsQueue)queue);
        addProducer(_sender);
        return _sender;
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        return createBrowser(queue, null);
    }

    public synchronized QueueBrowser createBrowser(Queue queue, String messageSelector)
        throws JMSException
    {
        checkClosed("createBrowser");
        JmsQueue _queue = checkQueue(queue);
        JmsQueueBrowser _browser = new JmsQueueBrowser(this, getNextConsumerId(), _queue, messageSelector);
        getJmsSessionStub().createBrowser(_queue, _browser.getClientId(), messageSelector);
        addConsumer(_browser);
        return _browser;
    }

    public synchronized TemporaryQueue createTemporaryQueue() throws JMSException
    {
        checkClosed("createTemporaryQueue");
        JmsTemporaryQueue _queue = new JmsTemporaryQueue();
        // The owner is set before the server learns of the queue, so the ownership check holds for
        // this connection from the start.
        _queue.setOwningConnection(getConnection());
        getJmsSessionStub().createQueue(_queue);
        return _queue;
    }

    synchronized void removeReceiver(JmsQueueReceiver receiver) throws JMSException
    {
        // Once the session is closed, close() has already cleared the consumer map, so nothing is
        // sent to the stub.
        if (!isClosed()) {
            getJmsSessionStub().deleteReceiver(receiver.getClientId());
            removeConsumer(receiver);
        }
    }

    synchronized void removeBrowser(JmsQueueBrowser browser) throws JMSException
    {
        if (!isClosed()) {
            getJmsSessionStub().deleteBrowser(browser.getClientId());
            removeConsumer(browser);
        }
    }

    private JmsQueue checkQueue(Queue queue) throws JMSException
    {
        if (queue == null)
            throw new InvalidDestinationException(RB.getString(this, "jms.invalid.destination", "null"));
        // The cast makes a Queue from another provider fail with ClassCastException; a temporary
        // queue owned by a different connection is refused.
        if (!checkForValidTemporaryDestination((JmsQueue)queue))
            throw new InvalidDestinationException(RB.getString(this, "jms.qreceiver.invalid.temp-destination",
                                                               ((JmsQueue)queue).getName()));
        return (JmsQueue)queue;
    }
}
