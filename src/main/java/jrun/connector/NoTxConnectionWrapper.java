package jrun.connector;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

import solberel.util.RB;

/**
 * Wrapper class for non-transactional Managed Connections (no transactional support).
 * Wraps connection object and adds additional behaviour for connection Handles.
 */
public class NoTxConnectionWrapper extends JRunConnectionWrapper implements ConnectionEventListener {

 public NoTxConnectionWrapper(ManagedConnection mc, Subject s, ConnectionRequestInfo cxRequestInfo) {
  super(mc, s, cxRequestInfo);
  // Registered here so that the connectionClosed and connectionErrorOccurred events from this
  // managed connection reach the wrapper.
  mc.addConnectionEventListener(this);
 }


 /**
  * Done with the connection based on the user's close() call on the connection handle.
  */
 public void connectionClosed(ConnectionEvent event) {
  try {
   // This is called by the ManagedConnection; return the
   // ManagedConnection to the connection pool.
   this.cleanup();
  } catch (Exception e) {
   logger.logError(RB.getString(NoTxConnectionWrapper.class, "NoTxConnectionWrapper.errorClosingConnection", connMan.getJndiName()), e);
  }
 }

 
 /**
  * Return the underlying connection to the pool.
  */
 public void cleanup() throws Exception {
  // Unlike the local transaction wrapper, this does not mark the connection inactive in the
  // manager. It only returns the wrapper to the pool.
  this.manConn.cleanup();
  this.active = false;
  this.connectionHandle = null;
  this.connMan.getCpool().returnObject(this);

 }


 /**
  * A fatal error has occurred. Expire the ManagedConnection.
  */
 public void connectionErrorOccurred(ConnectionEvent event) {
  ManagedConnection mc = (ManagedConnection)event.getSource();
  mc.removeConnectionEventListener(this);
  logger.logError(RB.getString(NoTxConnectionWrapper.class, "NoTxConnectionWrapper.connectionError", connMan.getJndiName()));
  this.connMan.getCpool().expire(this);
 }


 // Local transaction events are ignored.
 public void localTransactionStarted(ConnectionEvent event) {

 }

 public void localTransactionCommitted(ConnectionEvent event) {

 }

 public void localTransactionRolledback(ConnectionEvent event) {

 }
}
