/*
 * Contract for file-level storage: load, store and remove one object by primary key, plus an index
 * map, the directory, a name and close. loadFromFile fills the PersistentObject it is given rather
 * than returning one.
 */
package solberel.persistence;

import java.io.File;
import java.util.Map;

/**
 * Interface <code>FileStore</code>
 */
public interface FileStore {
    public void loadFromFile(Object primaryKey, PersistentObject persistentObject)
        throws Exception;

    public void storeToFile(Object primaryKey, PersistentObject persistentObject)
        throws Exception;

    public void removeFromFile(Object primaryKey)
        throws Exception;

    public Map getFileIndex();

    public void close()
        throws Exception;

    public File getDirectory();

    public String getName();
}
