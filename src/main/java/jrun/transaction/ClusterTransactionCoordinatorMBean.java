package jrun.transaction;

import javax.transaction.xa.Xid;

/**
 * ClusterTransactionCoordinatorMBean - a management interface for 
 * ClusterTransactionCoordinator
 */
public interface ClusterTransactionCoordinatorMBean {
    /**
     * Get the ClusterTransaction Status for a specified Xid.
     *
     * @param Xid the Xid to check the status of
     * @return return the transaction status value (@see TransactionContext )
     */
    public abstract int getTransactionStatus(Xid xid);

    /**
     * Bare name with no ":service=" prefix, unlike JRunTransactionServiceMBean.OBJECT_NAME.
     */
    public static final String OBJECT_NAME = "ClusterTransactionCoordinator";
}
