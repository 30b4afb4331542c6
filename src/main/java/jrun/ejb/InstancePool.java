package jrun.ejb;

import java.util.NoSuchElementException;

/**
 * Keeps bean instances that are not bound to an identity, ready to serve calls.
 */
public interface InstancePool {

    /**
     * An instance from the pool, or a new one when the pool is empty.
     */
    public Instance get();

    /**
     * Gives back an instance taken with get, to serve later calls.
     */
    public void pool(Instance instance);

    /**
     * Drops the instance instead of keeping it for later calls.
     */
    public void discard(Instance instance) throws NoSuchElementException;

    /**
     * Sizes count instances.
     */
    public void setMaxSize(int maxSize);

    public int getMaxSize();

    public void setMinSize(int minSize);

    public int getMinSize();
}
