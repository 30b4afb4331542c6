/*
 * Base for store managers, holding an optional class loader and metadata and declaring init and
 * destroy. Every execute operation throws RuntimeException unless a subclass overrides it. This
 * covers create, store, load, find and remove in both plain and extended forms, so a subclass
 * implements only what its store supports.
 */
package solberel.persistence;

import java.lang.reflect.Method;
import java.util.Collection;

public abstract class StoreManager {

    protected ClassLoader loader = null;
    private StoreManagerMetaData metaData = null;

    public StoreManager() {
        // With this constructor both loader and metadata stay null.
        this.loader = null;
    }

    public StoreManager(ClassLoader loader) {
        this.loader= loader;
    }

    public StoreManager(ClassLoader loader, StoreManagerMetaData metaData) {
        this.loader = loader;
        this.metaData = metaData;
    }

    public abstract void init() throws Exception;
    public abstract void destroy() throws Exception;

    public StoreManagerMetaData getMetaData() {
        return metaData;
    }

    /**
     * Only assigns the field; SerializableFileStoreManager overrides this to re-run init
     * afterwards.
     */
    public void setMetaData(StoreManagerMetaData metaData) throws Exception {
        this.metaData = metaData;
    }

    public Object executeCreate(Object key, PersistentObject object) throws Exception {
    	throw new RuntimeException("Not implemented");
    }

    /**
     * Forms taking a Method and an argument array are separate overridable entries; overriding one
     * form leaves the other still throwing.
     */
    public Object executeCreate(Object key, PersistentObject object, Method method, Object[] args) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    public void executeStore(Object key, PersistentObject object) throws Exception {
    	throw new RuntimeException("Not implemented");
    }

    public void executeLoad(Object key, PersistentObject object) throws Exception {
    	throw new RuntimeException("Not implemented");
    }

    public Object executeFindByPrimaryKey(Object key) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    public Object executeFindByPrimaryKey(Object key, PersistentObject object) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    public Collection executeFindBy(KeySelector selector, Collection keys) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    /**
     * SerializableFileStoreManager overrides only the two-argument form, so this overload still
     * throws there.
     */
    public Collection executeFindBy(KeySelector selector, Collection keys, PersistentObject object) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    public void executeRemove(Object key) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    public void executeRemove(Object key, PersistentObject object, Method method, Object[] args) throws Exception {
    	throw new RuntimeException("Not implemented");
    }
}
