package jrun.jms.core.client.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

import jrun.jms.core.client.JmsMessageListener;

import solberel.util.RB;

/**
 * RMI-exported wrapper that forwards each remote callback to a local JmsMessageListener.
 */
public
class RmiJmsMessageListener 
extends UnicastRemoteObject 
implements RemoteJmsMessageListenerIfc 
{
  /**************************************************************************
  ** Method used to register the delegate.
  **
  ** @param listener The JmsMessageListener that will actually receive the
  **                 calls from this wrapper.
  ***************************************************************************/
  public 
  RmiJmsMessageListener(JmsMessageListener listener, int port)
    throws JMSException, RemoteException
  {
    // Exports this object on the given port; 0 lets RMI pick any free port.
    super(port);
    
    // A null listener is rejected here so the forwarding methods never need a null check.
    if (listener != null) {
      delegate_ = listener;
    }else{
      throw new JMSException(RB.getString(this, "jms.core.client.rmi.CannotCreateNullListener"));
    }
  }

  /**************************************************************************
  ** Method called for each new message.
  **
  ** @param message The message arrived.
  ***************************************************************************/
  public void
  onMessage(Message message)
    throws RemoteException
  {
    // Runs on an RMI dispatch thread, not on the thread that registered the listener.
    delegate_.onMessage(message);
  }

  /**************************************************************************
  ** Method called for each new messages after acknowledge.
  **
  ** @param messages The vector that contains all messages arrived.
  ***************************************************************************/
  public void
  onMessages(Vector messages)
    throws RemoteException
  {
    delegate_.onMessages(messages);
  }

  /**************************************************************************
  ** The listener that receives the forwarded calls.
  **************************************************************************/
  private JmsMessageListener delegate_ = null;
}
