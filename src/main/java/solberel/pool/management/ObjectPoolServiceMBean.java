package solberel.pool.management;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of a service that runs an object pool.
 */
public interface ObjectPoolServiceMBean extends ServiceMBean {
    public int getInitialObjects();
    public void setInitialObjects(int n);

    /** Seconds an idle object may stay in the pool. */
    public int getObjectTimeout();
    /**
     * Takes seconds, like the getter.
     */
    public void setObjectTimeout(int seconds);
}
