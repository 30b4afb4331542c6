/*
 * Implements the EJBContext that one bean instance sees. Most accessors first pass their operation
 * constant and the method type recorded on the instance to checkAllowedOperations. They then
 * return a stored reference, the instance's principal, or the state of the container's current
 * transaction. The container fills the home and component references through the setters. The two
 * rollback methods share getCurrentTransaction, and role checks go through the container's
 * security manager.
 */
package jrun.ejb;

import java.security.Identity;
import java.security.Principal;
import java.util.Collections;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import jrun.ejb.operations.Operations;
import jrun.security.JRunSecurityManager;
import jrun.transaction.TransactionTypes;

import solberel.util.RB;

/**
 * The EJBContext of one bean instance: the references to its homes and component interfaces,
 * the caller, and the transaction of the method that runs. Each call is checked against the
 * operations allowed in that method.
 */
public abstract class InstanceContext implements EJBContext
{
  /**
   * The method type and transaction attribute recorded on this instance drive every check.
   * Instance.setOperation must therefore run before a bean method, otherwise the checks see
   * NOT_IN_BEAN_METHOD.
   */
  protected Instance instance;
  protected Operations operations;

  private EJBContainer ejbContainer;
  private EJBObject ejbObject;
  private EJBLocalObject ejbLocalObject;
  private EJBHome ejbHome;
  private EJBLocalHome ejbLocalHome;

  public InstanceContext(Instance instance, Operations operations, EJBContainer ejbContainer)
  {
    this.instance = instance;
    this.operations = operations;
    this.ejbContainer = ejbContainer;
  }

  public EJBContainer getEJBContainer()
  {
    return ejbContainer;
  }

  public Instance getInstance()
  {
    return instance;
  }

  public EJBHome getEJBHome()
  {
    // The result of the check depends on the bean method running now, so the same context can
    // allow this call in one method and refuse it in another.
    operations.checkAllowedOperations(Operations.GET_EJB_HOME, instance.getOperation());
    return ejbHome;
  }

  public void setEJBHome(EJBHome ejbHome)
  {
    this.ejbHome = ejbHome;
  }

  public EJBLocalHome getEJBLocalHome()
  {
    operations.checkAllowedOperations(Operations.GET_EJB_LOCAL_HOME, instance.getOperation());
    return ejbLocalHome;
  }

  public void setEJBLocalHome(EJBLocalHome ejbLocalHome)
  {
    this.ejbLocalHome = ejbLocalHome;
  }

  public EJBObject getEJBObject()
  {
    operations.checkAllowedOperations(Operations.GET_EJB_OBJECT, instance.getOperation());
    return ejbObject;
  }

  public void setEJBObject(EJBObject ejbObject)
  {
    this.ejbObject = ejbObject;
  }

  public EJBLocalObject getEJBLocalObject()
  {
    operations.checkAllowedOperations(Operations.GET_EJB_LOCAL_OBJECT, instance.getOperation());
    return ejbLocalObject;
  }

  public void setEJBLocalObject(EJBLocalObject ejbLocalObject)
  {
    this.ejbLocalObject = ejbLocalObject;
  }

  public Principal getCallerPrincipal()
  {
    operations.checkAllowedOperations(Operations.GET_CALLER_PRINCIPAL, instance.getOperation());
    return instance.getPrincipal();
  }

  /**
   * The role named in the bean's code is mapped through its security-role-ref to the role of the
   * application before the security manager is asked.
   */
  public boolean isCallerInRole(String roleName)
  {
    operations.checkAllowedOperations(Operations.IS_CALLER_IN_ROLE, instance.getOperation());
    Principal principal = instance.getPrincipal();
    JRunSecurityManager securityManager = ejbContainer.getSecurityManager();
    // A call with no caller or no security manager answers false rather than failing.
    if (principal == null || securityManager == null)
      return false;

    String role = roleName;
    // Only a ClientInvokableContainer maps links. If the bean asks for "admin" and its link is
    // "Administrator", the manager is asked about "Administrator"; with no link, "admin" is asked
    // as given.
    if (ejbContainer instanceof ClientInvokableContainer) {
      String link = ((ClientInvokableContainer) ejbContainer).getRoleLink(roleName);
      if (link != null)
        role = link;
    }
    return securityManager.isPrincipalInRole(principal, Collections.singleton(role), null);
  }

  public boolean getRollbackOnly()
  {
    operations.checkAllowedOperations(Operations.GET_ROLLBACK_ONLY, instance.getOperation());
    try {
      Transaction transaction = getCurrentTransaction();
      // Only STATUS_MARKED_ROLLBACK answers true; any other status, including one already rolled
      // back, answers false.
      return transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK;
    } catch (SystemException e) {
      // EJBContext declares no checked exceptions here, so the SystemException is reported as an
      // IllegalStateException carrying only its message.
      throw new IllegalStateException(e.getMessage());
    }
  }

  public void setRollbackOnly()
  {
    operations.checkAllowedOperations(Operations.SET_ROLLBACK_ONLY, instance.getOperation());
    try {
      getCurrentTransaction().setRollbackOnly();
    } catch (SystemException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Only a method that runs with Required, RequiresNew or Mandatory, inside a transaction, may
   * ask for or set the rollback state.
   */
  private Transaction getCurrentTransaction()
    throws SystemException
  {
    byte transactionType = instance.getTransactionType();
    Transaction transaction = ejbContainer.getTransactionManager().getTransaction();
    // A Supports method that happens to run inside a caller's transaction is still refused, as is
    // a Required method when the manager reports no transaction.
    if (transactionType == TransactionTypes.TX_NOT_SUPPORTED || transactionType == TransactionTypes.TX_SUPPORTS
        || transactionType == TransactionTypes.TX_NEVER || transaction == null) {
      throw new IllegalStateException(RB.getString(InstanceContext.class,
        "InstanceContext.NoTransaction", ejbContainer.getName()));
    }
    return transaction;
  }

  /** @deprecated */
  public Identity getCallerIdentity()
  {
    // The deprecated methods return fixed answers: null here, false for the role check, and a
    // fresh empty Properties for the environment.
    return null;
  }

  /** @deprecated */
  public boolean isCallerInRole(Identity role)
  {
    return false;
  }

  /** @deprecated */
  public Properties getEnvironment()
  {
    return new Properties();
  }
}
