package jrun.jms.core.client.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.jms.Message;

/**
 * RMI callback interface the server uses to push messages to the client. As a Remote interface,
 * every method must declare RemoteException.
 */
public
interface RemoteJmsMessageListenerIfc extends Remote {
  /**************************************************************************
  ** Method called for each new message.
  **
  ** @param message The message arrived.
  **
  ***************************************************************************/
  public void onMessage(Message message) throws RemoteException;

  /**************************************************************************
  ** Method called for each new messages after acknowledge.
  **
  ** @param messages The vector that contains all messages arrived.
  **
  ***************************************************************************/
  public void onMessages(Vector messages) throws RemoteException;
}
