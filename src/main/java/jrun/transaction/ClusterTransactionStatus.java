package jrun.transaction;

import javax.transaction.Status;

/**
 * Cluster states share an int space with the javax.transaction.Status codes inherited here.
 */
public interface ClusterTransactionStatus extends Status{
    
    /**
     * Values start at 1000 so they cannot collide with the inherited Status codes, which are small
     * integers from 0 upward.
     */
    public static final int CLUSTER_COMMIT=1000; // set when the TX commits
    public static final int CLUSTER_ROLL_BACK=1001; // set when the TX rolls back

    public static final int CLUSTER_ROLL_BACK_SET=1002;
    
    public static final int CLUSTER_PREPARE=1003;
    public static final int CLUSTER_ACTIVE=1004;//tx was started
    public static final int CLUSTER_FORGET=1005;
    public static final int CLUSTER_REMOVE=1006;
}
