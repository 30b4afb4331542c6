/*
 * Connection wrapper that opens sessions on its delegate connection according to its invoker type
 * and returns them wrapped. Invoker type 1 passes the caller's transacted flag and acknowledge
 * mode through. Every other type opens a transacted AUTO_ACKNOWLEDGE session on the delegate,
 * while the session wrapper still records the requested values. Each new session wrapper is
 * registered through addSession, and invoker type 3 alone reports the connection as transacted.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import jrun.jms.core.util.JRunServiceHelper;
import jrun.jms.xa.JRunXAConnectionImpl;

import solberel.util.RB;

public class JRunXAConnectionWrapper
  extends    JRunXAConnectionImpl
  implements ConnectionWrapper
{
  boolean m_MDBContainerOriginated = false;

  /**
   * JRunWrapperFactory creates this class by reflection through this public no-argument
   * constructor, then sets the delegate and invoker type.
   */
  public JRunXAConnectionWrapper() {
    setConnectionStatus(-1);
    setUsePTPDomain(false);      
  }

  /**
   * True only when the invoker type is 2 or 3 and the MDB-origin flag is set; the invoker type
   * alone is not enough.
   */
  public boolean isMDBOriginated() {
    boolean _return = false;
    if (((getInvokerType() == 3) || (getInvokerType() == 2))
        && (m_MDBContainerOriginated)) {
      _return =  true;
  }
    return _return;
  }

  @Override
  public boolean isTransacted() {
    return (getInvokerType() == 3);
  }

  @Override
  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    SessionWrapper _sw = null;
    QueueSession _qs = null;
    
    // Only invoker type 1 honours the requested mode; others always get a transacted session.
    if (getInvokerType() == 1){
      _qs = ((QueueConnection) getDelegate()).createQueueSession(transacted, acknowledgeMode);
    } else {
      _qs = ((QueueConnection) getDelegate()).createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
    }
    
    _sw = (SessionWrapper) JRunWrapperFactory.getQueueSessionWrapper(this, _qs, getInvokerType());
    // The wrapper keeps the caller's original flags: invoker type 4 asking for (false,
    // AUTO_ACKNOWLEDGE) gets a transacted delegate session but a wrapper holding false.
    _sw.SetInitialTransactionAttributes(transacted, acknowledgeMode);
    
    addSession(_sw);

    return _sw;

  }



  /**
   * Mirrors createQueueSession, but the delegate must be a TopicConnection for the cast to
   * succeed.
   */
  @Override
  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    SessionWrapper _sw = null;
    TopicSession _ts = null;
    
    // Only invoker type 1 honours the requested mode; others always get a transacted session.
    if (getInvokerType() == 1){
      _ts = ((TopicConnection) getDelegate()).createTopicSession(transacted, acknowledgeMode);
    } else {
      _ts = ((TopicConnection) getDelegate()).createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
    }
    
    _sw = (SessionWrapper) JRunWrapperFactory.getTopicSessionWrapper(this, _ts, getInvokerType());
    _sw.SetInitialTransactionAttributes(transacted, acknowledgeMode);
    
    addSession(_sw);
    return _sw;
  }

  /**
   * Enlists the session's XAResource in the current transaction if one exists, and does nothing
   * otherwise; any enlistment exception is replaced by a JMSException that does not keep the
   * original cause.
   */
  private void handleTransaction(SessionWrapper sw)
    throws JMSException
  {
    Transaction _transaction = JRunServiceHelper.getTransaction();
    if (_transaction != null) {
      XAResource _xar = sw.getXAResource();
      try {
        _transaction.enlistResource(_xar);
      } catch (Exception te) {
        throw new JMSException(RB.getString(this, "jms.wrapper.enterprise.NoXaResource"));
      }
    }
  }

}
