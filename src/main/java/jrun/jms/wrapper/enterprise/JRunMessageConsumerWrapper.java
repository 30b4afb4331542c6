/*
 * Wraps a provider MessageConsumer so that each call first checks the wrapper is not closed, then
 * forwards to the delegate held by the parent class. The receive methods bracket the delegate call
 * with the session wrapper's preMessageProcess and postMessageProcess, reporting success or
 * failure. A client type of 4 given at construction blocks getting and setting a message listener.
 * The same class serves queue receivers and topic subscribers by casting the delegate.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import solberel.util.RB;

public class JRunMessageConsumerWrapper extends AbstractMessageProcessorWrapper implements MessageConsumerWrapper
{

    private boolean m_restricted = false;

  /**
    * Wrap a MessageConsumer with JRunMessageConsumerWrapper.
    *
    */
  JRunMessageConsumerWrapper(SessionWrapper sw, MessageConsumer mc, int clientType)
  {
   // The client type is read only at construction; any value other than 4 leaves the consumer
   // unrestricted.
   setDelegate(mc);
   setSessionWrapper(sw);

  // client type 4 is restricted: no message listener access
  if ( 4 == clientType )
    m_restricted = true;

  }
   /**
    * Applies the same restriction rule as the constructor above, with the session wrapper set to
    * null.
    */
   JRunMessageConsumerWrapper(MessageConsumer mc, int clientType)
   {
        setDelegate(mc);
        setSessionWrapper(null);
        
         if ( 4 == clientType )
            m_restricted = true;
    }


  public String getMessageSelector() throws JMSException
  {
      if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "getMessageSelector"));

    return ((MessageConsumer) getDelegate()).getMessageSelector();
  }


  public MessageListener getMessageListener() throws JMSException
  {
    if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "getMessageListener"));

      // The closed state is checked before the restriction, so a restricted consumer that is
      // closed reports the closed error.
      if ( m_restricted )
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.invalid.operation", "getMessageListener"));

    return ((MessageConsumer)getDelegate()).getMessageListener();
  }


  public void setMessageListener(MessageListener listener) throws JMSException
  {
    if(isClosed())
         throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "setMessageListener"));

     if ( m_restricted )
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.invalid.operation", "setMessageListener"));

    ((MessageConsumer) getDelegate()).setMessageListener(listener);
  }


  public Message receive() throws JMSException
  {

    if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "receive"));
    Message _msg = null;
    // Pre-processing runs before the blocking receive. Post-processing gets true on return, even
    // for a null result, and false when the delegate throws a JMSException, which is then rethrown
    // unchanged.
    getSessionWrapper().preMessageProcess();

    try {
      _msg = ((MessageConsumer) getDelegate()).receive();
      getSessionWrapper().postMessageProcess(true);
    } catch ( JMSException ex )
    {
      getSessionWrapper().postMessageProcess(false);
      throw ex;
    }

    return _msg;
  }

  public Message receive(long timeout) throws JMSException
  {
    if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "receive"));
    Message _msg = null;
    getSessionWrapper().preMessageProcess();

    try {
      // Timeout handling is left to the delegate; the pre- and post-processing bracket matches
      // receive().
      _msg = ((MessageConsumer)getDelegate()).receive(timeout);
      getSessionWrapper().postMessageProcess(true);
    } catch ( JMSException ex )
    {
      getSessionWrapper().postMessageProcess(false);
      throw ex;

    }
     return _msg;
  }

  public Message receiveNoWait() throws JMSException
  {
  if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "receiveNoWait"));

    Message _msg = null;
    getSessionWrapper().preMessageProcess();
    try {
           // Under JMS this returns null at once when no message is ready, and that case still
           // reports success to the session wrapper.
           _msg = ((MessageConsumer)getDelegate()).receiveNoWait();
           getSessionWrapper().postMessageProcess(true);
     } catch ( JMSException ex )
    {
      getSessionWrapper().postMessageProcess(false);
          throw ex;
    }
    return _msg;
  }

  /**
    * Get the <CODE>Queue</CODE> associated with this queue receiver.
    *
    *@return  this receiver's <CODE>Queue</CODE>
    *
    */

  public Queue getQueue() throws JMSException
  {
    if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "getQueue"));
    // The delegate must be a QueueReceiver, or this cast throws ClassCastException.
    return ((QueueReceiver)getDelegate()).getQueue();
    
  }

  /**
    * Get the <CODE>NoLocal</CODE> attribute for this topic subscriber.
    *
    *@return  true if message consumption is disabled
    */

  public boolean getNoLocal() throws JMSException
  {
     if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "getNoLocal"));
    
    // The delegate must be a TopicSubscriber, or this cast throws ClassCastException.
    return ((TopicSubscriber)getDelegate()).getNoLocal();
  }


  /**
    * Get the <CODE>Topic</CODE> associated with this TopicSubscriber.
    * 
    *@return  this TopicSubscriber's <CODE>Topic</CODE>
    *
    */

  public Topic getTopic() throws JMSException
  {
     if(isClosed())
        throw new javax.jms.IllegalStateException(RB.getString(this, "jms.closed.message_consumer", "getTopic"));
     // Same cast requirement as getNoLocal; a queue receiver delegate fails here.
     return ((TopicSubscriber) getDelegate()).getTopic();

  }
}
