/*
 * Implements a persistence store over a FileStore by checking preconditions and delegating each
 * create, load, store, remove and find call to a FileStoreManager. Finder calls are turned into
 * KeySelector instances, looked up by method name in a static map shared by every store, and run
 * against the keys of the file's index. The manager must be set before the FileStore resource,
 * because setting the resource pushes it into the manager. destroy closes the file and, when
 * cleanOnExit is set, deletes its directory tree.
 */
package solberel.persistence;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.DuplicateKeyException;

public abstract class AbstractFilePersistenceStore implements PersistenceStore {

    private FileStore file;
    protected boolean cleanOnExit = false;
    protected FileStoreManager storeManager = null;
    /**
     * Static, so every store instance reads the same name-to-selector-class map; the values must
     * be KeySelector classes.
     */
    public static Map keySelectors = new HashMap();

    public void init() throws Exception {
    }

    public void destroy() throws Exception {
        this.clean();
    }

    /**
     * A key already found by findByPrimaryKey raises DuplicateKeyException before the manager is
     * asked to create anything.
     */
    public Object create(Object key, PersistentObject object) throws Exception {
        if (this.findByPrimaryKey(key) != null) {
            throw new DuplicateKeyException();
        }

        return storeManager.executeCreate(key, object);
    }

    public Object create(Object key, PersistentObject object, Method method, Object[] args) throws Exception {
        if (this.findByPrimaryKey(key) != null) {
            throw new DuplicateKeyException();
        }

        return storeManager.executeCreate(key, object, method, args);
    }

    public void store(Object key, PersistentObject object) throws Exception {
        storeManager.executeStore(key, object);
    }

    public void load(Object key, PersistentObject object) throws Exception {
        storeManager.executeLoad(key, object);
    }

    public void remove(Object key) throws Exception {
        storeManager.executeRemove(key);
    }

    public void remove(Object key, PersistentObject object, Method method, Object[] args) throws Exception {
        storeManager.executeRemove(key, object, method, args);
    }

    public Object findByPrimaryKey(Object key) throws Exception {
        return storeManager.executeFindByPrimaryKey(key);
    }

    public Object findByPrimaryKey(Object key, PersistentObject object) throws Exception {
        return storeManager.executeFindByPrimaryKey(key, object);
    }

    /**
     * The public finders pass an empty key collection, so the search list is just the keys of the
     * file index.
     */
    public Collection findBy(String methodName, Object[] args) throws Exception {
        return findBy(methodName, args, new ArrayList());
    }

    public Collection findBy(String methodName, Object[] args, PersistentObject object) throws Exception {
        return findBy(methodName, args, new ArrayList(), object);
    }

    public Collection findBy(Method method, Object[] args) throws Exception {
        return findBy(method, args, new ArrayList(), null);
    }

    public Collection findBy(Method method, Object[] args, PersistentObject object) throws Exception {
        return findBy(method, args, new ArrayList(), object);
    }

    /**
     * The search list always starts with every index key; passed keys also in the index are
     * appended after them. For example, index {a,b} and passed [b,c] give newKey [b] and a search
     * list [a,b,b].
     */
    protected Collection findBy(String methodName, Object[] args, Collection key) throws Exception {
        List newKey = new ArrayList(key);
        List fileKey = new ArrayList(file.getFileIndex().keySet());
    
        // Keep only the passed keys that also exist in the file key store,
        // and add any of those to the keys searched.
        if (!newKey.isEmpty()) {
            newKey.retainAll(fileKey);
        }
        
        if (!newKey.isEmpty()) {
            fileKey.addAll(newKey);
        }
        
        // A method name with no registered selector class throws a RuntimeException here, before
        // the manager is called.
        return storeManager.executeFindBy(getKeySelector(methodName, args),
                                          fileKey);
    }
    
    protected Collection findBy(String methodName, Object[] args, Collection key, PersistentObject object) throws Exception {
        List newKey = new ArrayList(key);
        List fileKey = new ArrayList(file.getFileIndex().keySet());
    
        if (!newKey.isEmpty()) {
            newKey.retainAll(fileKey);
        }
        
        if (!newKey.isEmpty()) {
            fileKey.addAll(newKey);
        }
        return storeManager.executeFindBy(getKeySelector(methodName, args), fileKey, object);
    }
    protected Collection findBy(Method method, Object[] args, Collection key, PersistentObject object) throws Exception {
        List newKey = new ArrayList(key);
        List fileKey = new ArrayList(file.getFileIndex().keySet());
    
        if (!newKey.isEmpty()) {
            newKey.retainAll(fileKey);
        }
        if (!newKey.isEmpty()) {
            fileKey.addAll(newKey);
        }
        // The selector is found by the method's simple name, and the Method itself is then
        // attached to it.
        KeySelector keySelector = getKeySelector(method.getName(), args);
        keySelector.setMethod(method);
        return storeManager.executeFindBy(keySelector, fileKey, object);
    }
    

    /**
     * storeManager is dereferenced here, so setStoreManager must already have been called, or this
     * throws a NullPointerException.
     */
    public void setResource(Object file) {
        this.file = (FileStore) file;
        storeManager.setFileStore(this.file);
    }
    /**
     * Passes the current file along, which is still null if setResource has not run yet.
     */
    public void setStoreManager(StoreManager manager) {
        this.storeManager = (FileStoreManager) manager;
        storeManager.setFileStore(this.file);
    }

    public void setCleanOnExit(boolean cleanOnExit) {
        this.cleanOnExit = cleanOnExit;
    }

    /**
     * Locks on the FileStore, so file must be set; the file is closed whether or not its directory
     * is then deleted.
     */
    public void clean() throws Exception {
        synchronized (file) {
            file.close();
            if (cleanOnExit) {
                File dir = file.getDirectory();
                AbstractFilePersistenceStore.cleanDirectory(dir);
                // Remove directory
                dir.delete();
            }
        }
    }

    /**
     * Deletes everything inside the directory but leaves the directory itself; a null or missing
     * path does nothing.
     */
    public static void cleanDirectory(File file) {
        // Remove all files in the directory
        if (file != null && file.exists()) { 
            File[] files = file.listFiles();
            for (int i = 0 ; i < files.length ; i++) {
                AbstractFilePersistenceStore.deleteFile(files[i]);
            }
        }
    }
    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            
            // Children are deleted first because File.delete does not remove a non-empty
            // directory.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0 ; i < files.length ; i++) {
                    AbstractFilePersistenceStore.deleteFile(files[i]);
                }
                file.delete();
            } else {
                file.delete();
            }
            
        }
    }
    public Map getKeySelectors() {
        return keySelectors;
    }

    /**
     * Replaces the shared map for every store instance, not only this one.
     */
    public void setKeySelectors(Map keySelectors) {
        AbstractFilePersistenceStore.keySelectors = keySelectors;
    }

    /**
     * Builds a new selector on each call, so name and args set here are never shared between
     * searches.
     */
    protected KeySelector getKeySelector(String methodName, Object[] args) {
        KeySelector selector = null;

        Class selectorClass = (Class) keySelectors.get(methodName);
        
        if (selectorClass != null) {

            try {
                // The class needs an accessible no-argument constructor; failures are rethrown as
                // RuntimeException with only the original message.
                selector = (KeySelector) selectorClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage());
            }

            selector.setName(methodName);
            selector.setArgs(args);

            return selector;
        }

        throw new RuntimeException("No KeySelector defined for method " + methodName);
    }
}
