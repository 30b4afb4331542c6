package jrun.ejb.persistence;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.jrun.EJBContainerMetaData;

import solberel.kernel.ServiceAdapter;
import solberel.persistence.AbstractFilePersistenceStore;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.JDBCStoreManager;
import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistenceStoreFactory;
import solberel.persistence.StoreManager;
import solberel.persistence.StoreManagerMetaData;
import solberel.persistence.TypeMappingMetaData;

/**
 * The factory for creating and configuring a persistence store given a set of
 * J2EE deployment descriptors and JRun container meta data.
 *
 */
public class ContainerPersistenceStoreFactory extends PersistenceStoreFactory {

    /**
     * Returns null when either meta data is null or the store type is neither "file" nor "jdbc".
     */
    static public PersistenceStore createPersistenceStore(ServiceAdapter adapter,
        ClassLoader classLoader, EJBContainerMetaData containerMetaData,
        EJBMetaData beanMetaData) throws Exception {

        PersistenceStore persistenceStore = null;

        if ((containerMetaData != null) && (beanMetaData != null)) {

            ContainerPersistenceStoreMetaData metaData =
                new ContainerPersistenceStoreMetaData (containerMetaData, beanMetaData);
            StoreManagerMetaData storeMetaData = null;
            StoreManager storeManager = null;

            String persistenceStoreType = metaData.getStoreType();
            // An unset store type throws NullPointerException here.
            if (persistenceStoreType.equals("file")) {
                /*
                 * File persistence store; its directory is cleaned when the
                 * server shuts down.
                 */
                String file       = metaData.getFileStoreDirectory();
                // Every file store gets the name "fileStore"; beans are separated by directory,
                // not by name.
                String name       = "fileStore";
                boolean txSupport = metaData.isFileStoreTransactable();
                int cacheSize     = metaData.getFileCacheSize();

                persistenceStore  =
                    createFilePersistenceStore(file, name, txSupport, cacheSize, adapter);
                ( (AbstractFilePersistenceStore) persistenceStore).setCleanOnExit(true);
            }
            else if (persistenceStoreType.equals("jdbc")) {
                /*
                 * Check if we're dealing with a CMP bean and
                 * create the right kind of store manager.
                 */
                persistenceStore = createJDBCPersistenceStore();
                // For non-entity beans storeManager stays null and the JDBC store is given a null
                // manager.
                if(beanMetaData.isEntity()) {
                    EntityMetaData entityMetaData = (EntityMetaData)beanMetaData;
                    if(entityMetaData.isCMP11()) {
                        // We're using a JDBCStoreManager (1.1 style CMP)
                        JDBCMappingsMetaData cmpMetaData = (JDBCMappingsMetaData)entityMetaData.getStoreMetaData();
                        TypeMappingMetaData typeMetaData = ((jrun.ejb.metadata.jrun.EntityMetaData)entityMetaData.getJRunMetaData()).getTypeMappingMetaData();
                        storeManager = new JDBCStoreManager (classLoader, cmpMetaData, typeMetaData);
                    }
                    else {
                        // 2.0 style CMP: the store manager class comes from the container meta data
                        String managerClassName = metaData.getCMP20StoreManager();
                        // The 2.0 manager class must declare a public static
                        // createMetaData(Object) and a public constructor taking (ClassLoader,
                        // StoreManagerMetaData).
                        Class managerClass = classLoader.loadClass(managerClassName);

                        // Get the metaData object for this ejb
                        Class[] params = {Object.class};
                        Method createMetaMethod =
                            managerClass.getMethod("createMetaData", params);
                        Object[] args = {entityMetaData};
                        // invoke is passed null as the target because createMetaData is static.
                        storeMetaData = (StoreManagerMetaData) 
                            createMetaMethod.invoke(null, args);

                        // Get the constructor that takes meta data, and instantiate
                        Class [] params2 = {ClassLoader.class, StoreManagerMetaData.class};
                        Constructor managerConst =
                            managerClass.getConstructor(params2);
                        Object[] args2 = {classLoader, storeMetaData};
                        storeManager = (StoreManager)
                            managerConst.newInstance(args2);
                    }
                }
                persistenceStore.setStoreManager(storeManager);
            }
        }
        return persistenceStore;
    }
}
