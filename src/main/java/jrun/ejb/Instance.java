package jrun.ejb;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.LinkedList;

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
  private boolean inUse = false;
  private boolean locked = false;

  /**
   * Each entry is an int[] of { method type, transaction type }; the head is the running method.
   */
  private LinkedList operationStack = new LinkedList();

  public Operations getOperations()
  {
    return operations;
  }

  public void setOperations(Operations operations)
  {
    this.operations = operations;
  }

  /**
   * Records that a bean method of the given type starts running with the given transaction
   * attribute. Each call is undone by unsetOperation.
   */
  public synchronized void setOperation(int methodType, byte transactionType)
  {
    operationStack.addFirst(new int[] { methodType, transactionType });
  }

  public synchronized void unsetOperation()
  {
    if (!operationStack.isEmpty())
      operationStack.removeFirst();
  }

  /**
   * The type of the bean method running now, or Operations.NOT_IN_BEAN_METHOD.
   */
  public synchronized int getOperation()
  {
    if (operationStack.isEmpty())
      return Operations.NOT_IN_BEAN_METHOD;
    return ((int[]) operationStack.getFirst())[0];
  }

  /**
   * The transaction attribute of the bean method running now, or -1.
   */
  public synchronized byte getTransactionType()
  {
    if (operationStack.isEmpty())
      return -1;
    return (byte) ((int[]) operationStack.getFirst())[1];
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
    id = null;
    ejbInvocation = null;
    principal = null;
    xid = null;
    inUse = false;
    locked = false;
    operationStack.clear();
  }

  // Transaction callbacks, forwarded to a bean that implements SessionSynchronization.

  public void afterBegin()
    throws EJBException, RemoteException
  {
    if (enterpriseBean instanceof SessionSynchronization)
      ((SessionSynchronization) enterpriseBean).afterBegin();
  }

  public void beforeCompletion()
  {
    if (enterpriseBean instanceof SessionSynchronization) {
      try {
        ((SessionSynchronization) enterpriseBean).beforeCompletion();
      } catch (RemoteException e) {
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
