/*
 * File-backed store without a cache; apart from construction and run, its behaviour comes from
 * AbstractFilePersistenceStore. run clears the stored data through clean and only traces a
 * failure.
 */
package solberel.persistence;

import solberel.util.Trace;

public class FilePersistenceStore
    extends AbstractFilePersistenceStore
    implements Runnable {
    public FilePersistenceStore()
        throws Exception {
    }

    public FilePersistenceStore(FileStore fileStore)
        throws Exception {
        this();
        setResource(fileStore);
    }

    public void run() {
        try {
            // Remove data
            super.clean();
        } catch (Exception e) {
            if (Trace.persistence) {
                Trace.trace(e.getMessage());
            }
        }
    }
}
