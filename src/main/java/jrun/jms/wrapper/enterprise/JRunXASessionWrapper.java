package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

import jrun.jms.core.util.JRunServiceHelper;
import jrun.jms.xa.JRunXASessionImpl;

/**
 * XA session whose producers and consumers are all returned wrapped, so they share the session's
 * invoker type.
 */
public class JRunXASessionWrapper extends JRunXASessionImpl implements SessionWrapper
{
    /**
     * Create a QueueSender to send messages to the specified Queue
     *
     * @param queue   Queue for the QueueSender to send to
     */
    public QueueSender createSender(Queue queue) throws JMSException
    {
        QueueSender _qs = super.createSender(queue);
        return JRunWrapperFactory.getQueueSenderWrapper(this, _qs);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
        QueueReceiver _qr = super.createReceiver(queue);
        return JRunWrapperFactory.getQueueReceiverWrapper(this, _qr, getInvokerType());
    }

    /**
     * Create a QueueReceiver to receive messages from the specified Queue.
     *
     * @param queue   Queue for the QueueReceiver to receive from
     * @param messageSelector   Predicate to filter messages
     */
    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
    {
        QueueReceiver _qr = super.createReceiver(queue, messageSelector);
        return JRunWrapperFactory.getQueueReceiverWrapper(this, _qr, getInvokerType());
    }

    /**
     * Create a TopicPublisher to publish message to the specified Topic.
     *
     * @param topic   Topic for the TopicPublisher to publish to
     */
    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        TopicPublisher _tp = super.createPublisher(topic);
        return JRunWrapperFactory.getTopicPublisherWrapper(this, _tp);

    }
    
    /**
     * Create a TopicSubscriber
     *
     * @param topic   Topic that the TopicSubscriber will subscribe to
     */
    public TopicSubscriber createSubscriber(Topic topic) throws JMSException
    {
        TopicSubscriber _ts = super.createSubscriber(topic);
        return JRunWrapperFactory.getTopicSubscriberWrapper(this, _ts, getInvokerType());
    }

    /**
     * Create a TopicSubscriber
     *
     * @param topic   Topic that the TopicSubscriber will subscribe to
     * @param messageSelector   Predicate to filter messages
     * @param noLocal flag to inhibit the delivery of messages
     */
    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException
    {
        TopicSubscriber _ts = super.createSubscriber(topic, messageSelector, noLocal);
        return JRunWrapperFactory.getTopicSubscriberWrapper(this, _ts, getInvokerType());
    }

    /**
     * Create a DurableSubscriber.
     *
     * @param topic   Topic for the DurableSubscriber to subscribe to
     * @param name   name of the durable subsriber
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        TopicSubscriber _tds = super.createDurableSubscriber(topic, name);
        return JRunWrapperFactory.getTopicSubscriberWrapper(this, _tds, getInvokerType());
    }
    
    /**
     * Create a DurableSubscriber.
     *
     * @param topic   Topic for the DurableSubscriber to subscribe to
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
        throws JMSException
    {
        TopicSubscriber _tds = super.createDurableSubscriber(topic, name, messageSelector, noLocal);
        return JRunWrapperFactory.getTopicSubscriberWrapper(this, _tds, getInvokerType());
    }
    
    /**
     * Standalone clients (type 1) skip transaction handling; all other types join the current
     * transaction and set session status 100 before a message is processed.
     */
    public boolean preMessageProcess()
        throws JMSException
    {
        boolean _result = false;

        if (getInvokerType() == 1)
            _result = true;
        else
        {
            _result = handleTransaction(JRunServiceHelper.getTransaction());
            setSessionStatus(STATUS_MESSAGE_PROCESSING);
        }
        
        return _result;
    }

    /**
     * For non-standalone clients, commits or rolls back by the success flag when auto-commit is
     * on, then sets session status 101; it always returns true.
     */
    public boolean postMessageProcess(boolean success)
        throws JMSException
    {
        boolean _result = false;

        if (getInvokerType() == 1)
            _result = true;
        else
        {
            if (isAutoCommit())
            {
                if (success)
                    autoCommit();
                else
                    autoRollback();
            }

            _result = true;
            setSessionStatus(STATUS_READY_FOR_MESSAGE_PROCESSING);
        }
        
        return _result;
    }
}
