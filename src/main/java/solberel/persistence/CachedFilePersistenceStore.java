/*
 * Keeps persistent objects in a size-bounded LRU cache in front of the file store inherited from
 * AbstractFilePersistenceStore. store only puts into the cache; an object reaches the store
 * manager when the cache purges it through handleLRUElementPurged, or when run writes out every
 * cached entry. load checks the cache first, falls back to super.load and caches what it finds.
 * store, load, remove and run lock the cache object itself, while findByPrimaryKey and findBy read
 * it without that lock.
 */
package solberel.persistence;

import java.util.Collection;
import java.util.Enumeration;

import solberel.util.LRUCache;
import solberel.util.Trace;

/**
 * Class <code>CachedFilePersistenceStore</code>
 */
public class CachedFilePersistenceStore
    extends AbstractFilePersistenceStore
    implements Runnable {
    /**
     * Created in the constructor and also used as the monitor for every synchronized block in this
     * class.
     */
    private FileLRUCache cache = null;

    public CachedFilePersistenceStore(int cacheSize)
        throws Exception {
        cache = new FileLRUCache(cacheSize);
    }

    public CachedFilePersistenceStore(FileStore fileStore, int cacheSize)
        throws Exception {
        this(cacheSize);
        // Delegating to this(cacheSize) first means the cache exists before the resource is set.
        setResource(fileStore);
    }

    public void store(Object primaryKey, PersistentObject persistentObject)
        throws Exception {
        synchronized (cache) {
            // Nothing is written to the file store here; the object is persisted later by run or
            // when the cache purges it.
            cache.put(primaryKey, persistentObject);
        }
    }

    public void load(Object primaryKey, PersistentObject persistentObject)
        throws Exception {
        synchronized (cache) {
            PersistentObject tmp = (PersistentObject) cache.get(primaryKey);
            if (tmp == null) {
                // not in cache, try getting from file system
                super.load(primaryKey, persistentObject);
                // Only a load that produced a non-null object is cached, so a key missing from the
                // file store is not cached as a hit.
                if (persistentObject.getObject() != null) {
                    // successful, put into cache
                    cache.put(primaryKey, persistentObject);
                }
            } else {
                // found in cache, set obj value
                persistentObject.setObject(tmp.getObject());
            }
        }
    }

    public void remove(Object primaryKey)
        throws Exception {
        synchronized (cache) {
            cache.remove(primaryKey);
            // Both removals happen under the cache lock, so a concurrent load cannot re-cache the
            // file copy between the two steps.
            super.remove(primaryKey);
        }
    }

    public Object findByPrimaryKey(Object primaryKey)
        throws Exception {
        // A cache hit answers with the key itself; otherwise the store manager decides.
        if (cache.contains(primaryKey)) {
            return primaryKey;
        }

        return storeManager.executeFindByPrimaryKey(primaryKey);
    }

    public Collection findBy(String methodName, Object[] args)
        throws Exception {
        // The cached keys are handed to the inherited findBy alongside the method name and
        // arguments.
        return super.findBy(methodName, args, cache.keySet());
    }

    public void run() {
        try {
            synchronized (cache) {
                // With cleanOnExit the stored data is cleared; otherwise each cached entry is
                // written through the store manager. Any exception is only traced, so one failed
                // write ends the loop and leaves the remaining entries unwritten.
                if (cleanOnExit) {
                    // Remove data
                    super.clean();
                } else {
                    // Else store cache to file
                    Enumeration keys = cache.keys();
                    Enumeration values = cache.elements();

                    // Keys and values are walked in parallel, which relies on both enumerations
                    // yielding entries in the same order.
                    while (keys.hasMoreElements() && values.hasMoreElements()) {
                        Object key = keys.nextElement();
                        PersistentObject val = (PersistentObject) values.nextElement();
                        storeManager.executeStore(key, val);
                    }
                }
            }
        } catch (Exception e) {
            if (Trace.persistence) {
                Trace.trace(e.getMessage());
            }
        }
    }

    private final class FileLRUCache
        extends LRUCache {
        FileLRUCache(int maxSize) {
            super(maxSize);
        }

        protected void handleLRUElementPurged(Object key, Object value) {
            try {
                if (Trace.persistence) {
                    Trace.trace("Object " + key + " purged to file");
                }
                storeManager.executeStore(key, (PersistentObject) value);
            } catch (Exception e) {
                if (Trace.persistence) {
                    Trace.trace(e.getMessage());
                }
                // Rethrown unchecked so that a failed write aborts the cache operation that caused
                // the purge, such as a put from store or load.
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
