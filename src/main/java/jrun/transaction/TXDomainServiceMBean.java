/*
 * Declares the settings of a transaction domain service as getter and setter pairs (maximum,
 * timeout, maximum timeout, wait time, clustering) and the accessors that hand out its Tyrex
 * TransactionDomain along with the TransactionManager and UserTransaction that callers use.
 */
package jrun.transaction;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import solberel.kernel.ServiceMBean;

import tyrex.tm.TransactionDomain;

/**
 * Management view of one transaction domain.
 */
public interface TXDomainServiceMBean extends ServiceMBean {

    public String getTXDomainName();

    public void setMaximum(int max);

    public int getMaximum();

    public void setTimeout(int seconds);

    public int getTimeout();

    public void setMaximumTimeout(int seconds);

    public int getMaximumTimeout();

    public void setWaitTime(int seconds);

    public int getWaitTime();

    public boolean getClusterEnabled();

    public void setClusterEnabled(boolean clusterEnabled);

    public TransactionDomain getTransactionDomain();

    public TransactionManager getTransactionManager();

    public UserTransaction getUserTransaction();
}
