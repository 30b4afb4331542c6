package jrun.transaction;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import javax.transaction.xa.Xid;

import solberel.kernel.ServiceMBean;

/**
 * The UserTransaction of a transaction domain, as a service. getStatus is
 * the status of the caller's transaction; the service's own status is
 * getServiceStatus.
 */
public interface JRunUserTransactionMBean extends ServiceMBean, UserTransaction {

    /**
     * This redeclares UserTransaction.getStatus without its SystemException.
     */
    public int getStatus();

    /**
     * This is the lifecycle status of the service, not of any transaction.
     */
    public int getServiceStatus();

    public Xid getXid() throws SystemException;
}
