/*
 * Store manager base backed by a FileStore; the constructors only forward to StoreManager, so
 * fileStore stays null until setFileStore is called.
 */
package solberel.persistence;

public abstract class FileStoreManager extends StoreManager {
    protected FileStore fileStore;

    public FileStoreManager() {
    }

    public FileStoreManager(ClassLoader cl) {
        super(cl);
    }

    public FileStoreManager(ClassLoader cl, StoreManagerMetaData metaData) {
        super(cl, metaData);
    }

    public void setFileStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }
}
