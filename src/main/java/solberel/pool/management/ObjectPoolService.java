package solberel.pool.management;

import solberel.kernel.ServiceAdapter;
import solberel.pool.PoolMetaData;

/**
 * A service that runs an object pool configured by its metadata.
 */
public abstract class ObjectPoolService extends ServiceAdapter
    implements ObjectPoolServiceMBean {

    /** The pool's settings; set by the subclass's constructors. */
    protected PoolMetaData metadata;

    /**
     * These go straight to the metadata, which must be set before any call, and are seen by every
     * holder of the same PoolMetaData.
     */
    public int getInitialObjects() {
        return metadata.getInitialObjects();
    }

    public void setInitialObjects(int n) {
        metadata.setInitialObjects(n);
    }

    public int getObjectTimeout() {
        return metadata.getObjectTimeout();
    }

    public void setObjectTimeout(int seconds) {
        metadata.setObjectTimeout(seconds);
    }
}
