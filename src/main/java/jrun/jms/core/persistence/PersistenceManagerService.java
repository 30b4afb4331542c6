/*
 * Singleton service that reads persistence settings from the configuration manager, builds a
 * persistent adapter from them and exposes that adapter and any data source settings. init must
 * run before start: init fetches the metadata, creates the adapter and sets status to 1. start
 * then asks the adapter to set up its store from the same metadata. Every getter returns null, and
 * requiresDatasource returns false, until init has run.
 */
package jrun.jms.core.persistence;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.DataSourceMetaData;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.util.JMSServiceAdapter;

public class PersistenceManagerService extends JMSServiceAdapter 
    implements PersistenceManagerServiceMBean, 
               PersistenceManagerServiceInterface {       
   
    // Constants -------------------------------------------------------------------------------
    public static final String OBJECT_NAME="PersistenceManagerService";
    
    
    // Class Variable ---------------------------------------------------------------------------
    private static PersistenceManagerService m_instance = new PersistenceManagerService();

    public static PersistenceManagerService instance()
    {
        return m_instance;
    }

    //Member Variables--------------------------------------------------------------------------
    private PersistentAdapter m_persistentAdapter;
    private PersistenceManagerMetaData m_persistenceMetaData;
    private DataSourceMetaData m_datasourceMetaData;

    
    // JMSServiceAdapter ------------------------------------------------------------------    
    public void init() throws Exception {
        final ConfigurationManagerService cms = ConfigurationManagerService.instance();
        m_persistenceMetaData = cms.getConfig().getPersistenceManagerMetaData();
        // The factory receives this service along with the metadata.
        m_persistentAdapter = PersistentAdapterFactory.createPersistentAdapter(m_persistenceMetaData, this);

        // The data source settings sit four calls deep. A null returned by any of the first three
        // calls makes init throw a NullPointerException after the adapter has already been
        // assigned.
        m_datasourceMetaData = this.m_persistenceMetaData.
                                     getPersistenceAdapterMetaData().
                                     getAdapterConfigMetaData().
                                     getDataSourceMetaData();
        
        status = 1;
    }
        
    public void start() throws Exception {
        // Store setup is skipped when the factory returned no adapter.
        if (m_persistentAdapter != null) {
            m_persistentAdapter.setupPersistentStore(m_persistenceMetaData);
        }
    }        
    

    // PersistenceManagerServiceInterface --------------------------------------------------
    public  PersistentAdapter getPersistentAdapter() {
        return m_persistentAdapter;
    }
    

    /**
     * This is true only when the configuration supplied data source settings.
     */
    public boolean requiresDatasource() {
        return m_datasourceMetaData != null;
    }
    
    
    public DataSourceMetaData getDatasourceConfig() {
        return m_datasourceMetaData;
    }
    
}
