package jrun.jms.wrapper.enterprise;

import javax.jms.QueueSender;
import javax.jms.TopicPublisher;

/**
 * A wrapped queue sender or topic publisher.
 */
public interface MessageProducerWrapper extends QueueSender, TopicPublisher
{
}
