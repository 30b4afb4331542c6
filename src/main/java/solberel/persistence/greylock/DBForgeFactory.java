/*
 * Per-data-source entry point that owns a TypeForge for type definitions, one Sequencer, and a
 * lazily filled cache of InstanceForgeCache entries keyed by type name. Factories are created with
 * newInstance and registered in a static map by data-source name. Type calls go to the TypeForge
 * with the caller's connection. getObjectPersistence and getMetaData build a MetaData and an
 * InstanceForge for a type on first use and reuse them until the entry is removed or cleared.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

public class DBForgeFactory extends BaseDB{
	
	/**
	 * Registry read by getDBForgeFactory; it is a Hashtable, so single puts and gets are
	 * synchronized.
	 */
	public static Map factories = new Hashtable();

	private TypeForge typeForge;
	/**
	 * Maps type name to InstanceForgeCache; entries are added under a lock on this map in
	 * getInstanceForgeCache.
	 */
	private Map instanceForgeMap = new Hashtable();
	private Sequencer seq;
	private String dataSourceName;
	private DataSource dataSource;
    
    /**
     * The sequencer is set up eagerly here; getObjectPersistence checks again in case it is still
     * null.
     */
    private DBForgeFactory(String dsName, DataSource ds) throws Exception {
        dataSourceName = dsName;
        dataSource = ds;
		typeForge  = new TypeForge(this, 
								   dataSource);
        initSequencer();
    }

	public static DBForgeFactory newInstance(String dsName,
											 DataSource ds) 
		throws Exception {
		// A second call with the same name replaces the registered factory, while earlier
		// references keep the old one.
		DBForgeFactory factory = new DBForgeFactory(dsName,ds);
		factories.put(dsName,factory);
		return factory;
	}

	public static DBForgeFactory getDBForgeFactory(String dataSourceName) {
		return (DBForgeFactory)factories.get(dataSourceName);
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
    
    public void updateType(DBTypeUpdate update,
                                  Connection con)
	throws NoSuchTypeException, Exception {
        typeForge.updateType(update,con);
    }
    
    
    public void createType(DBTypeDef def,
                            Connection con)
        throws Exception {
        typeForge.createType(def,con);
    }


    public DBTypeDef getType(String name,
                             Connection con) 
	throws Exception, NoSuchTypeException {
        return typeForge.getType(name, con);
    }

    public Sequencer getSequencer() {
        return seq;
    }
    
    public ObjectPersistence getObjectPersistence(String type) 
        throws Exception, NoSuchTypeException {
        if (seq == null)
            initSequencer();
        return getInstanceForge(type);
    }

    /**
     * Locks on the class, so setup runs one at a time across every factory. DBStoreManager.init
     * must run on the connection before the vendor is read, and the borrowed connection is closed
     * in finally even if either step throws.
     */
    private void initSequencer() 
    throws Exception {
        Connection con = null;
        synchronized(DBForgeFactory.class) {
            if (seq == null) {
                try {
                    con = dataSource.getConnection();
                    DBStoreManager.init(con);
                    seq =
                        SequencerFactory.getSequencer(DBStoreManager.getDBVendor(),
                                                      "DBForgeFactory",
                                                       dataSource,
                                                       INSTANCE_FORGE_IDS,
                                                       false); 
                } finally {
                    if (con != null &&
                        !con.isClosed())
                        con.close();
                }
            }
        }
    }


    public synchronized void removeObjectPersistence(String name) {
        removeInstanceForge(name);
    }

    public synchronized void clearAllObjectPersistence() {
        instanceForgeMap.clear();
    }

    private void setSequencer(Sequencer seq) {
        this.seq = seq;
    }
    
    /**
     * Removes the cached forge, so the next lookup for that type rebuilds it from the database.
     */
    protected void removeInstanceForge(String name) {
        if (instanceForgeMap != null) {
            synchronized(instanceForgeMap) {
                if (instanceForgeMap.containsKey(name))
                    instanceForgeMap.remove(name);
            }
        }
    }

    public CFODBMetaData getMetaData(String type, Connection con) 
        throws Exception, NoSuchTypeException {
        return getInstanceForgeCache(type, con).getCFODBMetaData();
    }

    protected InstanceForge getInstanceForge(String type) 
        throws Exception, NoSuchTypeException {
        InstanceForgeCache ifc = getInstanceForgeCache(type);
        return ifc.getInstanceForge();
    }

    protected InstanceForge getInstanceForge(String type, Connection con) 
        throws Exception, NoSuchTypeException {
        InstanceForgeCache ifc = getInstanceForgeCache(type, con);
        return ifc.getInstanceForge();
    }

    /**
     * Borrows a connection from the data source only on a cache miss and closes it afterwards; a
     * hit uses no connection.
     */
    protected InstanceForgeCache getInstanceForgeCache(String type)
        throws Exception, NoSuchTypeException {
        InstanceForgeCache ifc = null;
        ifc = (InstanceForgeCache)instanceForgeMap.get(type);
        if (ifc == null) {
            Connection con = null;
            try {
                con = dataSource.getConnection();
                ifc = getInstanceForgeCache(type, con);
            } finally {
                if (con != null &&
                    !con.isClosed())
                    con.close();
            }
        }
        return ifc;
    }
    
    protected  InstanceForgeCache getInstanceForgeCache(String type, 
                                                        Connection con) 
        throws Exception, NoSuchTypeException {
        // double-checked lookup so the forge is built only once per type
        InstanceForgeCache ifc = 
                    (InstanceForgeCache)instanceForgeMap.get(type);
            // The unlocked read is a fast path; repeating the read under the lock stops two
            // threads from each building and storing a forge for the same type.
            if (ifc == null) {
                synchronized(instanceForgeMap) {
                    ifc = (InstanceForgeCache)instanceForgeMap.get(type);
                    if (ifc == null) {
                        // The caller's connection builds the metadata and the forge, and it is not
                        // closed here.
                        CFODBMetaData md = new MetaData(type, con);
                        InstanceForge forge =
                            new InstanceForge(this ,
                                              con,
                                              type,
                                              md);
                        ifc = new InstanceForgeCache(forge, md);
                        instanceForgeMap.put(type, ifc);
                    }
                }
            }
        return ifc;
    }
}
