/*
 * Implements the store-manager operations for a file store by delegating to fileStore, which
 * setFileStore assigns. Create is just a store that hands back the key unchanged, and find by
 * primary key only consults the store's in-memory index. Store, load and remove failures are
 * traced when persistence tracing is on, then rethrown unchanged.
 */
package solberel.persistence;

import java.util.Collection;

import solberel.util.Trace;

/**
 * &A SerializableFileStoreManager performs the actual actions on a
 * &PersistenceStore for FilePersistenceStores.
 */
public class SerializableFileStoreManager extends FileStoreManager {

    public SerializableFileStoreManager() {
        super();
    }

    public SerializableFileStoreManager(ClassLoader loader) {
        super(loader);
    }

    public SerializableFileStoreManager(ClassLoader loader, StoreManagerMetaData metaData) {
        super(loader, metaData);
    }

    public void init() throws Exception {
    }

    public void destroy() throws Exception {
    }

    public void setMetaData(StoreManagerMetaData metaData)
        throws Exception {

        super.setMetaData(metaData);
        // Metadata is set before init re-runs, so an init that reads metadata sees the new value;
        // here init does nothing.
        init();
    }

    public Object executeCreate(Object key, PersistentObject object)
        throws Exception {

        // Create and update share one path: with RandomFileStore, storing under an already indexed
        // key appends a new record and counts the old one as a hole.
        executeStore(key, object);
        return key;
    }

    public void executeStore(Object key, PersistentObject object)
        throws Exception {

        try {
            fileStore.storeToFile(key, object);
        }
        catch(Exception e) {
            if (Trace.persistence) {
				Trace.trace(e.getMessage());
			}
            throw e;
        }
    }

    public void executeLoad(Object key, PersistentObject object)
        throws Exception {

        try {
            fileStore.loadFromFile(key, object);
        }
        catch(Exception e) {
            if (Trace.persistence) {
				Trace.trace(e.getMessage());
			}
            throw e;
        }
    }

    public Object executeFindByPrimaryKey(Object key)
        throws Exception {

        // Existence is decided from the index alone, without reading the record; the key itself
        // serves as the found reference, and null means absent.
        if(fileStore.getFileIndex().containsKey(key)) {
            return key;
        }
        return null;
    }

    public Collection executeFindBy(KeySelector selector, Collection keys)
        throws Exception {

        // Selection is left entirely to the selector over the caller's key collection.
        return selector.select(keys);
    }

    public void executeRemove(Object key)
        throws Exception {

        try {
            fileStore.removeFromFile(key);
        }
        catch(Exception e) {
            if (Trace.persistence) {
				Trace.trace(e.getMessage());
			}
            throw e;
        }
    }

    public void setFileStore(FileStore fileStore) {
        // Must be called before any execute method, since each one dereferences fileStore.
        this.fileStore = fileStore;
    }
}
