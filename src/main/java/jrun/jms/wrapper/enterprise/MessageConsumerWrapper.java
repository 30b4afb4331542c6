package jrun.jms.wrapper.enterprise;

import javax.jms.QueueReceiver;
import javax.jms.TopicSubscriber;

/**
 * A wrapped queue receiver or topic subscriber.
 */
public interface MessageConsumerWrapper extends QueueReceiver, TopicSubscriber
{
}
