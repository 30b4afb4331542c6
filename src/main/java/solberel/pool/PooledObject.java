package solberel.pool;

/**
 * An object held by an ObjectPool that owns resources of its own.
 */
public interface PooledObject {
    /** Closes what the object holds; called when the pool drops it. */
    public void closeAllResources();

    /**
     * Makes the object fit for another user; false when it can't be reused.
     */
    public boolean clean();
}
