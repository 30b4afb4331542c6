/*
 * Wraps a JMS queue sender or topic publisher and forwards each call to the delegate, refusing
 * every call with an IllegalStateException once isClosed reports true. Each send and publish
 * variant brackets the delegate call with the session wrapper's preMessageProcess and
 * postMessageProcess. It passes true after a successful send, or false when a JMSException
 * escapes, and then rethrows that exception. Queue methods cast the delegate to QueueSender, topic
 * methods to TopicPublisher, and the default-setting methods to MessageProducer, so callers must
 * use only the methods that match the wrapped object's type.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import jrun.jms.core.client.JmsMessageProducer;
import jrun.jms.core.client.JmsQueueSender;
import jrun.jms.core.client.JmsTopicPublisher;

import solberel.util.RB;

public class JRunMessageProducerWrapper 
  extends AbstractMessageProcessorWrapper
  implements MessageProducerWrapper {
  
  /**
   * Starts false; every closed check in this class goes through isClosed() rather than reading
   * this field.
   */
  private boolean m_closed = false;

   /**
    * JRunWrapperFactory uses this constructor for both queue senders and topic publishers; the
    * session wrapper given here is the one whose hooks bracket every send and publish.
    */
   JRunMessageProducerWrapper(SessionWrapper sw, MessageProducer mc) {
    setDelegate(mc);
    setSessionWrapper(sw);
  }

  // Wraps a producer without an owning session wrapper
  JRunMessageProducerWrapper(MessageProducer mc) {
    setDelegate(mc);
    setSessionWrapper(null);
  }
  
  /**
   * The closed check runs first, so a closed wrapper fails with the queue-sender message before
   * the delegate is touched; the cast requires a QueueSender delegate.
   */
  public Queue getQueue()
    throws JMSException
  {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsQueueSender.class,
                                                             "jms.closed.queue-sender", "getQueue"));
    }
    return ((QueueSender) getDelegate()).getQueue();
  }

  /**
   * Sends to the sender's default queue. The closed check runs before any session hook,
   * preMessageProcess runs before the delegate send, and postMessageProcess runs once with the
   * outcome.
   */
  public void send(Message message) throws JMSException {
    boolean _result = false;

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsQueueSender.class,
                                                             "jms.closed.queue-sender", "send"));
    }
    
    // Only JMSException is caught. If preMessageProcess itself throws one,
    // postMessageProcess(false) still runs although nothing was sent, and an unchecked exception
    // leaves without any postMessageProcess call.
    try {
      
      getSessionWrapper().preMessageProcess();
      ((QueueSender) getDelegate()).send(message);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      // The session hears of the failure first, then the same exception object is rethrown, so its
      // linked exception still reaches the caller.
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }

  /**
   * Same bracketing as send(Message), but deliveryMode, priority and timeToLive apply to this
   * message only, leaving the producer defaults from setDeliveryMode, setPriority and
   * setTimeToLive unchanged.
   */
  public void send(Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsQueueSender.class,
                                                             "jms.closed.queue-sender", "send"));
    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((QueueSender) getDelegate())
        .send(message, deliveryMode, priority, timeToLive);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }
  
  /**
   * Targets the given queue instead of the sender's default one; the closed check and session
   * bracketing match the other send overloads.
   */
  public void send(Queue queue, Message message) throws JMSException {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsQueueSender.class,
                                                             "jms.closed.queue-sender", "send"));
    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((QueueSender) getDelegate()).send(queue, message);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
    
  }
  
  /**
   * Combines an explicit queue with per-message delivery settings; on failure
   * postMessageProcess(false) runs before the JMSException propagates.
   */
  public void send(Queue queue,
                   Message message,
                   int deliveryMode,
                   int priority,
                   long timeToLive)
    throws JMSException
  {
    
    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsQueueSender.class,
                                                             "jms.closed.queue-sender", "send"));
    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((QueueSender) getDelegate())
        .send(queue, message, deliveryMode, priority, timeToLive);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }
  
  /**
   * Topic counterpart of getQueue: the error uses the topic-publisher message key, and the cast
   * requires a TopicPublisher delegate.
   */
  public Topic getTopic()
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsTopicPublisher.class,
                                                             "jms.closed.topic-publisher", "getTopic"));

    }
    return ((TopicPublisher) getDelegate()).getTopic();
  }

  /**
   * Publishes to the publisher's own topic with the same pre/post session bracketing as send, so
   * session hooks see queue and topic traffic alike.
   */
  public void publish(Message message)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsTopicPublisher.class,
                                                             "jms.closed.topic-publisher", "publish"));

    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((TopicPublisher) getDelegate()).publish(message);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }

  /**
   * Publishes to the given topic instead of the publisher's default one, with the same failure
   * reporting as the other publish overloads.
   */
  public void publish(Topic topic, Message message)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsTopicPublisher.class,
                                                             "jms.closed.topic-publisher", "publish"));

    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((TopicPublisher) getDelegate()).publish(topic, message);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }

  /**
   * The delivery mode, priority and ttl override the producer defaults for this publish only.
   */
  public void publish(Message message, int deliveryMode, int priority, long ttl)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsTopicPublisher.class,
                                                             "jms.closed.topic-publisher", "publish"));

    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((TopicPublisher) getDelegate())
        .publish(
                 message, deliveryMode, priority, ttl);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }

  public void publish(Topic topic,
                      Message message,
                      int deliveryMode,
                      int priority,
                      long timeToLive)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsTopicPublisher.class,
                                                             "jms.closed.topic-publisher", "publish"));

    }
    
    try {
      
      getSessionWrapper().preMessageProcess();
      ((TopicPublisher) getDelegate())
        .publish(topic,
                 message,
                 deliveryMode,
                 priority,
                 timeToLive);
      getSessionWrapper().postMessageProcess(true);
      
    } catch (JMSException jmse) {
      getSessionWrapper().postMessageProcess(false);
      throw jmse;
      
    }
  }


  /**
   * Producer-wide settings go straight to the delegate; these setters and getters perform only the
   * closed check and never call the session hooks.
   */
  public void setDisableMessageID(boolean value)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    ((MessageProducer) getDelegate()).setDisableMessageID(value);
  }
  
  public boolean getDisableMessageID()
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    return ((MessageProducer) getDelegate()).getDisableMessageID();
  }
  
  /**
   * The value is stored on the delegate and affects later sends and publishes from this producer.
   */
  public void setDisableMessageTimestamp(boolean value)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    ((MessageProducer) getDelegate()).setDisableMessageTimestamp(value);
  }
  
  public boolean getDisableMessageTimestamp()
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    return ((MessageProducer) getDelegate()).getDisableMessageTimestamp();
  }
  
  /**
   * The value is stored on the delegate and used by every later send or publish overload that
   * takes no explicit deliveryMode.
   */
  public void setDeliveryMode(int deliveryMode)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    ((MessageProducer) getDelegate()).setDeliveryMode(deliveryMode);
  }
  
  public int getDeliveryMode()
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    return ((MessageProducer) getDelegate()).getDeliveryMode();
  }
  
  /**
   * This priority becomes the default for overloads that take no explicit priority.
   */
  public void setPriority(int defaultPriority)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    ((MessageProducer) getDelegate()).setPriority(defaultPriority);
  }
  
  public int getPriority()
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    return ((MessageProducer) getDelegate()).getPriority();
  }
  
  /**
   * Passed to the delegate unchanged; under JMS a value of zero means messages never expire.
   */
  public void setTimeToLive(long timeToLive)
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    ((MessageProducer) getDelegate()).setTimeToLive(timeToLive);
  }
  
  public long getTimeToLive()
    throws JMSException
  {

    if (isClosed()) {
      throw new javax.jms.IllegalStateException(RB.getString(JmsMessageProducer.class,
                                                             "jms.closed.message-producer", "setDisableMessageID"));

    }
    
    return ((MessageProducer) getDelegate()).getTimeToLive();
  }
  
}
