package jrun.ejb;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.xa.Xid;

import jrun.ejb.operations.Operations;

/**
 * Holds the state of one bean instance: the bean itself, its context, its identity, the
 * transaction it is enlisted in and the stack of bean methods that are running on it.
 */
public class Instance implements Synchronization
{
  protected InstanceContext instanceContext;

  private EnterpriseBean enterpriseBean;
  private Operations operations;
  private Object id;
  private EJBInvocation ejbInvocation;
  private Principal principal;
  private Xid xid;
  /**
   * Only locked is read and written under the instance's monitor; inUse is not.
   */
  private boolean inUse = false;
  private boolean locked = false;

  /**
   * The type of the bean method running now, and its transaction attribute.
   */
  private int operation = Operations.NOT_IN_BEAN_METHOD;
  /**
   * -1 stands for no running method, the same value unsetOperation restores.
   */
  private byte transactionType = -1;

  public Operations getOperations()
  {
    return operations;
  }

  public void setOperations(Operations operations)
  {
    this.operations = operations;
  }

  /**
   * Records that a bean method of the given type runs now with the given transaction attribute,
   * in place of the one recorded before.
   */
  public void setOperation(int methodType, byte transactionType)
  {
    // The earlier values are not kept, so a caller that nests bean methods must restore them
    // itself.
    this.operation = methodType;
    this.transactionType = transactionType;
  }

  /**
   * Records that no bean method runs.
   */
  public void unsetOperation()
  {
    operation = Operations.NOT_IN_BEAN_METHOD;
    transactionType = -1;
  }

  /**
   * The type of the bean method running now, or Operations.NOT_IN_BEAN_METHOD.
   */
  public int getOperation()
  {
    return operation;
  }

  /**
   * The transaction attribute of the bean method running now, or -1.
   */
  public byte getTransactionType()
  {
    return transactionType;
  }

  public EnterpriseBean getEnterpriseBean()
  {
    return enterpriseBean;
  }

  public void setEnterpriseBean(EnterpriseBean enterpriseBean)
  {
    this.enterpriseBean = enterpriseBean;
  }

  public Object getID()
  {
    return id;
  }

  public void setID(Object id)
  {
    this.id = id;
  }

  public InstanceContext getInstanceContext()
  {
    return instanceContext;
  }

  public void setInstanceContext(InstanceContext instanceContext)
  {
    this.instanceContext = instanceContext;
  }

  public EJBInvocation getEJBInvocation()
  {
    return ejbInvocation;
  }

  public void setEJBInvocation(EJBInvocation ejbInvocation)
  {
    this.ejbInvocation = ejbInvocation;
  }

  public Principal getPrincipal()
  {
    return principal;
  }

  public void setPrincipal(Principal principal)
  {
    this.principal = principal;
  }

  public boolean isInUse()
  {
    return inUse;
  }

  public void setInUse(boolean inUse)
  {
    this.inUse = inUse;
  }

  public synchronized boolean isLocked()
  {
    return locked;
  }

  /**
   * Locking an instance that is already locked neither waits nor fails; a caller that tests and
   * then locks must hold the instance's monitor around both.
   */
  public synchronized void lock()
  {
    locked = true;
  }

  public synchronized void unlock()
  {
    locked = false;
  }

  public Xid getXid()
  {
    return xid;
  }

  public void setXid(Xid xid)
  {
    this.xid = xid;
  }

  /**
   * Forgets the identity, caller and transaction of the instance, so it can serve another
   * identity; the bean and its context stay.
   */
  public void clear()
  {
    // The bean, its context and its operations stay, so the instance can be reused without being
    // made again.
    id = null;
    ejbInvocation = null;
    principal = null;
    xid = null;
    inUse = false;
    locked = false;
    // A reused instance reports no running method and a transaction type of -1.
    unsetOperation();
  }

  // Transaction callbacks, forwarded to a bean that implements SessionSynchronization.

  public void afterBegin()
    throws EJBException, RemoteException
  {
    // For a bean without SessionSynchronization every callback does nothing.
    if (enterpriseBean instanceof SessionSynchronization)
      ((SessionSynchronization) enterpriseBean).afterBegin();
  }

  public void beforeCompletion()
  {
    if (enterpriseBean instanceof SessionSynchronization) {
      try {
        ((SessionSynchronization) enterpriseBean).beforeCompletion();
      } catch (RemoteException e) {
        // Synchronization methods cannot throw checked exceptions, so RemoteException is wrapped
        // in EJBException.
        throw new EJBException(e);
      }
    }
  }

  public void afterCompletion(int status)
  {
    if (enterpriseBean instanceof SessionSynchronization) {
      try {
        ((SessionSynchronization) enterpriseBean).afterCompletion(status == Status.STATUS_COMMITTED);
      } catch (RemoteException e) {
        throw new EJBException(e);
      }
    }
  }
}
