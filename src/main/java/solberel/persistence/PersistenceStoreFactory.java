package solberel.persistence;

import java.io.File;

import javax.management.ObjectInstance;

import solberel.kernel.ServiceAdapter;

/**
 * Builds file-backed and JDBC stores.
 */
public class PersistenceStoreFactory implements Constants {

    /**
     * Helper method to be used to create file based
     * PersistentStores. Ideally, this is the method
     * to be used from a solberel Service to create resources.
     */
    public static PersistenceStore createFilePersistenceStore
        (String path, String name, boolean transactable, int cache, ServiceAdapter adapter)
        throws Exception {
        File dir = new File(path);
        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                throw new RuntimeException
                    ("PersistenceStoreFactory. Unable to create directory " + path);
            }
        }

        FileStore resource = null;
        // Both branches build the same store, so the transactable flag has no effect.
        if(!transactable) {
            resource = new RandomFileStore(dir, name);
        }
        else {
            resource = new RandomFileStore(dir, name);
        }

        PersistenceStore store = null;
        // A positive cache value gives a cached store of that size. Zero or a negative value gives
        // an uncached store.
        if(cache > 0) {
            store = new CachedFilePersistenceStore(cache);
        }
        else {
            store = new FilePersistenceStore();
        }

        // The manager must be set before setResource, in this order.
        store.setStoreManager(new SerializableFileStoreManager());
        store.setResource(resource);

        // Register the PersistenceStore with the shutdown hook.
        // Notice that the 'adapter' may be null depending on the place
        // from where the PersistenceStore is created, ie. test case.
        if(adapter == null) {
            // The store is cast to Runnable, so every store built here must implement Runnable or
            // this cast fails.
            Runtime.getRuntime().addShutdownHook(new Thread((Runnable)store));
        }
        else {
            // The store is handed to the scheduler service through its management bean to run at
            // shutdown.
            ObjectInstance oi = adapter.findObjectInstance("SchedulerService", true);
            Object[] params = new Object[] {store};
            String[] types = new String[] {"java.lang.Runnable"};
            adapter.invokeMethod(oi.getObjectName(), "registerForShutDown", params, types);
        }
        return store;
    }

    public static PersistenceStore createJDBCPersistenceStore() throws Exception {
        return new JDBCPersistenceStore();
    }
}
