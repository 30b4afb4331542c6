/*
 * Static wrapper around one shared file-based persistence store, held as "UserStore" in the
 * current directory. Each method first calls init, so the store is created on first use. Values
 * are wrapped in SerializablePersistentObject before store and load.
 */
package solberel.persistence;

import java.io.Serializable;

public class UserStore {
      private static PersistenceStore store;
      private static void init() throws Exception {
            // The store is created only while the reference is null, so the next call after
            // destroy creates a fresh store.
            if (store==null) {
                  store = PersistenceStoreFactory.createFilePersistenceStore(".", "UserStore", false, 0, null);
            }
      }

      public static void store(Serializable key, Serializable object) throws Exception {
            init();
            store.store(key, new SerializablePersistentObject(object));
      }

      public static void load(Serializable key, Serializable object) throws Exception {
            init();
            store.load(key, new SerializablePersistentObject(object));
      }

      public static Serializable findByPrimaryKey(Serializable key) throws Exception {
            init();
            return (Serializable)store.findByPrimaryKey(key);
      }

      public static void remove(Serializable key) throws Exception {
            init();
            store.remove(key);
      }

      /**
       * Unlike the other members, destroy is an instance method. It cleans the store and then
       * drops the shared reference.
       */
      public void destroy() throws Exception {
            init();
            store.clean();
            store = null;
      }
}
