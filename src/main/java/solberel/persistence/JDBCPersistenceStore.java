package solberel.persistence;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.ejb.DuplicateKeyException;

/**
 * A concrete implementation of <code>PersistenceStore</code> that delegates storage
 * management to a <code>StoreManager</code>. <code>JDBCPersistenceStore</code> is
 * responsible for carrying out the create, load, store and remove operations.
 *
 */
public class JDBCPersistenceStore
   implements PersistenceStore
{
  /*****************************************************************************
  Protected members
  *****************************************************************************/
    protected StoreManager storeManager = null;

    /**
     * setStoreManager must be called before init or any create, load, store, find or remove call,
     * since they all delegate to the store manager.
     */
    public JDBCPersistenceStore()
    {
    }

    /**
     * Shutdown, including optional table deletion, is left to the store manager.
     */
    public void destroy() throws Exception
    {
        storeManager.destroy();
    }

    public void init() throws Exception
    {
        // Does nothing when no store manager has been set.
        if (storeManager != null)
            storeManager.init();
    }

    /**
     * No cleanup or resource is kept here; all state lives in the store manager.
     */
    public void clean() throws Exception
    {
    }

    public void setResource(Object resource)
    {
    }

    public void setStoreManager(StoreManager storeManager)
    {
        this.storeManager = storeManager;
    }

    /**
     * Create a new row or entry in the corresponding persistent store.
     *
     * @param object a persistent Object that represents a row or entry in the store.
     * @return the key of the newly created row or entry
     */
    public Object create(Object id, PersistentObject object)
      throws Exception
    {
        // Same as the full form, with no create method or arguments.
        return create(id, object, null, null);
    }

    /**
     * Create a new row or entry in the corresponding persistent store.
     *
     * @param object a persistent Object that represents a row or entry in the store.
     * @return the key of the newly created row or entry
     */
    public Object create(Object id, PersistentObject object, Method method, Object []args)
      throws Exception
    {
        // find by key
        Object k = findByPrimaryKey(id, object);
        // A key found for id means the row already exists. DuplicateKeyException is raised before
        // any create statement runs.
        if (k != null)
        {
            throw new DuplicateKeyException();
        }

        // With JDBCStoreManager this is null when the create statements updated no rows.
        k = storeManager.executeCreate(id, object, method, args);

        return k;
    }

    /**
     * Store the persistent Object in the corresponding persistent store.
     *
     * @param object a persistent Object to be stored.
     */
    public void store(Object key, PersistentObject object)
      throws Exception
    {
        storeManager.executeStore(key, object);

    }

    /**
     * Load the persistent Object from the specified persistent store.
     *
     * @param object - a PersistentObject that may not have been loaded from the store yet.
     */
    public void load(Object key, PersistentObject object)
      throws Exception
    {
        storeManager.executeLoad(key, object);
    }

    /**
     * Find a persistent Object based on its primary key.
     *
     * @param key - an Object that represents the primary key to be searched.
     */
    public Object findByPrimaryKey(Object key) throws Exception
    {
        // With JDBCStoreManager a null object makes it build a fresh instance of the entity class
        // to carry the key fields.
        return findByPrimaryKey(key, null);
    }

    /**
     * Find a persistent Object based on its primary key.
     *
     * @param key - an Object that represents the primary key to be searched.
     * @param object - the PersistentObject used for the search, may be null.
     */
    public Object findByPrimaryKey(Object key, PersistentObject object)
      throws Exception
    {
        Object foundKey = storeManager.executeFindByPrimaryKey(key, object);
        return foundKey;
    }

    /**
     * Find the keys of persistent Objects based on field values.
     *
     * @param method - the finder method; its name selects the SQL statements.
     * @param args - the arguments used by the SQL statements.
     */
    public Collection findBy(Method method, Object[] args) throws Exception
    {
       return findBy(method, args, null);
    }

    /**
     * Find the keys of persistent Objects based on field values.
     *
     * @param method - the finder method; its name selects the SQL statements.
     * @param args - the arguments used by the SQL statements.
     * @param object - the PersistentObject used for the search, may be null.
     */
    public Collection findBy(Method method, Object[] args, PersistentObject object)
        throws Exception
    {
        // The finder's method name selects the statement group registered under that name. A null
        // keys collection is passed; the store manager returns its own collection.
        KeySelector selector = new JDBCKeySelector();
        selector.setName(method.getName());
        selector.setMethod(method);
        selector.setArgs(args);

        Collection keys = storeManager.executeFindBy(selector, null, object);
        return keys;
    }


    public Collection findBy(String method, Object[] args) throws Exception
   {
      return findBy(method, args, null);
   }

     public Collection findBy(String method, Object[] args, PersistentObject object)
         throws Exception
     {
         // String form: only the name and args are set, so no Method reaches the statements.
         KeySelector selector = new JDBCKeySelector();
         selector.setName(method);
         selector.setArgs(args);

         Collection keys = storeManager.executeFindBy(selector, null, object);
         return keys;
     }


    /**
     * Remove a persistent Object from a persistent store.
     * @param key - the key of the persistent Object to be removed.
     */
    public void remove(Object key)
        throws Exception
    {
      // Removes by key alone, with no object, method or arguments.
      remove(key, null, null, null);
    }

    /**
     * Remove a persistent Object from a persistent store.
     * @param object - a PersistentObject to be removed.
     */
    public void remove(Object key, PersistentObject object, Method method, Object[] args)
       throws Exception
    {
        storeManager.executeRemove(key, object, method, args);
    }
}
