/*
 * Combines container-wide settings with one bean's metadata to answer the store factory's
 * questions: which store type to use, the per-bean file directory, the file cache size and the CMP
 * 2.0 store manager class name.
 */
package jrun.ejb.persistence;

import java.io.File;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.jrun.EJBContainerMetaData;

import solberel.persistence.Constants;

class ContainerPersistenceStoreMetaData implements Constants {

    public ContainerPersistenceStoreMetaData (EJBContainerMetaData containerMetaData,
                                              EJBMetaData beanMetaData) {
        this.containerMetaData = containerMetaData;
        this.beanMetaData = beanMetaData;

        // The store type is fixed here by bean kind; a bean that is none of entity, session or
        // message-driven leaves it null.
        if (beanMetaData.isEntity()) {
            storeType = containerMetaData.getEntityDefaultStoreType();
        }
        else if (beanMetaData.isSession()) {
            storeType = containerMetaData.getStatefulDefaultStoreType();
        }
        else if(beanMetaData.isMessageDriven()) {
            storeType = "file";
        }
    }

    public String getStoreType () {
        return storeType;
    }

    public String getCMP20StoreManager () {
        return containerMetaData.getCmp20StoreManager();
    }

    public String getFileStoreDirectory () {
        String directory = containerMetaData.getFileStoreDirectory();
        // Gives each bean its own subdirectory, for example base "/data/store" and EJB name
        // "Order" yield "/data/store/Order" with a slash separator.
        return directory + File.separator + beanMetaData.getEJBName();
    }

    public boolean isFileStoreTransactable () {
        // Always false, whatever the container settings say.
        return false;
    }

    public int getFileCacheSize () {
        return containerMetaData.getFileCacheSize();
    }

    protected String storeType;
    protected EJBContainerMetaData containerMetaData;
    protected EJBMetaData beanMetaData;
}
