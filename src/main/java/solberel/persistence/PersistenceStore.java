package solberel.persistence;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * &PersistenceStore defines operations that a store must implement.
 * &<BR>A PersistenceStore is a expert class that performs the actual storage.
 * &Usually, we'll have one type of PersistentObject, a
 * &one type of PersistenceStore and a one or more StoreManager.
 * &It's responsibility of the StoreManager to call one
 * &of the implemented operations. This is usually done though a
 * &CmpEntityBean.
 * &
 */
public interface PersistenceStore
{
    /**
     * Called before any other operation on the store.
     */
    void init() throws Exception;

    /**
     * Returns the key under which the object was stored.
     */
    Object create(Object key, PersistentObject object) throws Exception;

    Object create(Object key, PersistentObject object, Method method, Object[] args) throws Exception;

    void destroy() throws Exception;

    void store(Object key, PersistentObject object) throws Exception;

    void load(Object key, PersistentObject object) throws Exception;

    Object findByPrimaryKey(Object key) throws Exception;

    /**
     * Returns the found key, or null when the key is absent.
     */
    Object findByPrimaryKey(Object key, PersistentObject object) throws Exception;

    /**
     * The query text is a jbossQL string, bound with the given args.
     */
    Collection findBy(String jbossQL, Object[] args) throws Exception;

    Collection findBy(String jbossQL, Object[] args, PersistentObject object) throws Exception;

    Collection findBy(Method method, Object[] args, PersistentObject object) throws Exception;

    void remove(Object key) throws Exception;

    /**
     * The method and args passed here describe the removal.
     */
    void remove(Object key, PersistentObject object, Method method, Object[] args) throws Exception;

    void setResource(Object resource);

    /**
     * The store hands its actual work to this manager.
     */
    void setStoreManager(StoreManager storeManager);

    void clean() throws Exception;
}
