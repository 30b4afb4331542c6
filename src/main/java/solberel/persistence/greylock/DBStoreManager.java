package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.DataSource;

import solberel.persistence.DriverMappingMetaData;
import solberel.persistence.JDBCDriversMetaData;
import solberel.persistence.JRunDBMetaData;
import solberel.persistence.TypeMappingMetaData;

/**
* Subclasses of this class represent an interface to a specific vendors
* relational database. Most of this class are static utility functions for a specific database
* vendor.
*/
public abstract class DBStoreManager extends BaseDB {
	protected static DatabaseMetaData _dbMeta;
	/**
	 * This state is static and shared by all managers. setDBStoreMetaData must run before the
	 * first constructor, or init throws.
	 */
	protected static JRunDBMetaData _dbmd;
	protected static DriverMappingMetaData driverMappingMetaData;
	protected static TypeMappingMetaData _tmd;
	protected static volatile boolean _isInit = false;

	/**
	 * _isInit is checked before and inside the lock, so only the first manager runs init and later
	 * ones skip the lock.
	 */
	public DBStoreManager(Connection con) throws Exception {
		if(!_isInit) {
			synchronized(DBStoreManager.class) {	
                if(!_isInit) {
                    init(con);
                }
            }
		}
	}

    /**
     * Borrows a connection only for init and always closes it. init returns at once if it has
     * already run.
     */
    public DBStoreManager(DataSource ds) throws Exception {
        Connection con = null;
        try {
		con = ds.getConnection();
		init(con);
        }
        finally {
            DBUtils.close(con);
        }
    }
	/**
	 * Runs at most once. _isInit is set once the vendor lookup finishes, even if it throws, so later
	 * calls return without retrying.
	 */
	protected static synchronized void init(Connection con) throws Exception {
        try {
		if(!_isInit) {
			if(_dbmd == null) {
				throw new DBException("DBStoreManager.JRunDBMetaData not initialized");
			}
			try {
				// look up the driver mapping for the connection's vendor
				String vName = JRunDBMetaData.getConnectionVendorName(con);
                JDBCDriversMetaData jdbcDriversMetaData = _dbmd.getJDBCDriversMetaData();
                driverMappingMetaData = jdbcDriversMetaData.getDriverMappingByVendor(vName);
				if(driverMappingMetaData == null) {
                    throw new DatasourceMappingException(vName);
				}
				// getDBVendor reads driverMappingMetaData, so this must follow the assignment above.
				_tmd = _dbmd.getTypeMappingsMetaData().getTypeMappingByODBName(getDBVendor());
			} finally {
				_isInit = true;
			}
		}
        }
        catch(SQLException sqle) {
            throw new DBException(sqle);
        }
	}
	/**
	 * An ODB name Foo registers FOO_DBSCHEMA as solberel.persistence.greylock.FooDBSchema. Keys are
	 * upper-cased, but class names keep the name's case.
	 */
	protected static void initClassMappings(JRunDBMetaData metaData) {
		Iterator iter = metaData.getJDBCDriversMetaData().getDriverMappings();
		while (iter.hasNext()) {
			DriverMappingMetaData driverMappingMetaData = (DriverMappingMetaData) iter.next();
			String oname = driverMappingMetaData.getJRunODBName();
			ClassMappings.mappings.put(oname.toUpperCase() + "_SEQUENCER","solberel.persistence.greylock." + oname + "Sequencer");
			ClassMappings.mappings.put(oname.toUpperCase() + "_DBSCHEMA","solberel.persistence.greylock." + oname + "DBSchema");
			ClassMappings.mappings.put(oname.toUpperCase() + "_DBINVOKER","solberel.persistence.greylock." + oname + "DBInvoker");
		}
	}
	/**
  * The DatabaseMetaData in use by this manager
	@return The DatabaseMetaData for this manager
	*/
	public static DatabaseMetaData getDatabaseMetaData() {
		return _dbMeta;
	}
	/**
	@return The JRunDBMetaData for this manager
	*/
	public static JRunDBMetaData getDBStoreMetaData() {
		return _dbmd;
	}
	/**
	@return The TypeMappingMetaData
	*/
	public static TypeMappingMetaData getTypeMappingMetaData() {
		return _tmd;
	}
	/**
  * Quotes an identifier in double quotes when quoted identifiers are used.
  *
	* @param identifier The identifier to be quoted
	* @return Quoted identifier
	*/
	public static String quoteIdentifier(String identifier) {
		// Always quotes, since useQuotedIdentifiers returns true: orders becomes "orders".
		if(useQuotedIdentifiers ()) {
			return "\"" + identifier + "\"";
		} else {
			return identifier;
		}
	}
	
	/**
  * Should identifiers ever be quoted
  *
	* @return Boolean 
	*/
	public static boolean useQuotedIdentifiers() {
		return true;
	}

  /**
   * Valid only after init has set the driver mapping.
   */
  public static String getDBVendor() {
    return driverMappingMetaData.getJRunODBName();
  }

	public static String getPackageDelimiter() {
		return driverMappingMetaData.getPackageDelimiter();
	}

	/**
	 * Also registers the class names that the schema, sequencer and invoker factories look up.
	 */
	public static void setDBStoreMetaData(JRunDBMetaData dbmd){
		_dbmd = dbmd;
		initClassMappings(dbmd);
	}

  public static DBInvoker getDBInvoker() throws Exception {
    return DBInvokerFactory.getInvoker(getDBVendor());
  }

  public static DBSchema getDBSchema() throws Exception {
    return DBSchemaFactory.getDBSchema(getDBVendor());
   }

    public static class DatasourceMappingException extends DBException {
        private String _vendor;

        public DatasourceMappingException(String vendor) {
            super();
            _vendor = vendor;
        }

        public String getVendor() {
            return _vendor;
        }
    }

}
