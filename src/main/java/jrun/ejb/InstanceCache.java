package jrun.ejb;

import java.rmi.RemoteException;
import java.util.NoSuchElementException;

import javax.ejb.EJBException;

/**
 * Keeps the bean instances that are bound to an identity, by that identity.
 */
public interface InstanceCache {

    /**
     * The instance of that identity, or null when it is not in the cache.
     */
    public Instance get(Object id);

    /**
     * An instance put under an identity that is already cached is handled by the implementation.
     */
    public void insert(Object id, Instance instance) throws EJBException, RemoteException;

    /**
     * Callers must be ready for the NoSuchElementException the method declares.
     */
    public void remove(Object id) throws NoSuchElementException;
}
