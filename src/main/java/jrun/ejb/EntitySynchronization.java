package jrun.ejb;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Frees a cached entity instance when the transaction that holds it ends. After a rollback the
 * instance no longer matches the database, so it is marked as not cached and is loaded again.
 */
public class EntitySynchronization implements Synchronization {

    private Instance instance;

    public EntitySynchronization(Instance instance) {
        this.instance = instance;
    }

    public void beforeCompletion() {
    }

    public void afterCompletion(int status) {
        // Transaction and use are cleared for every outcome, so the instance can be taken again.
        instance.setXid(null);
        instance.setInUse(false);
        // Every status but committed, unknown included, counts as a rollback; other instances are
        // only released.
        if (status != Status.STATUS_COMMITTED && instance instanceof EntityInstance) {
            ((EntityInstance) instance).setCached(false);
        }
    }
}
