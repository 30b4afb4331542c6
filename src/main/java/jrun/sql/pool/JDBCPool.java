package jrun.sql.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunCrypter;
import jrun.sql.ConnectionXAResource;
import jrun.sql.JRunConnection;
import jrun.sql.JRunDataSource;

import solberel.metrics.Metrics;
import solberel.metrics.MetricsConstants;
import solberel.pool.ObjectPool;
import solberel.pool.PoolMetaData;
import solberel.util.ContextUtil;
import solberel.util.MetaDataException;
import solberel.util.RB;

/**
 * Object that contains all of the information needed about a database connection pool.
 *
 */
public class JDBCPool extends ObjectPool 
implements ConnectionEventListener, MetricsConstants {
    private JRunDataSource datasource;
    private boolean deployedDataSource;
    private JDBCPoolMetaData info;
    protected SQLCache sqlcache;
    private JRunCrypter encrypter;
    private Metrics metrics;
    private int activeConnections;
    private int poolSize;
    private int queryDuration;
    private int queryCount;		
    private int timeouts;
    private int totalActiveConnections;
    private int totalPoolSize;
    private int totalQueryDuration;
    private int totalQueryCount;		
    private int totalTimeouts;

    public int getQueryCount() { return queryCount; }
    public int getQueryDuration() { return queryDuration; }
    public int getTotalQueryCount() { return totalQueryCount; }
    public int getTotalQueryDuration() { return totalQueryDuration; }
	
    /**
     * Construct a JDBCPool object.
     * @param metad The JDBCPoolMetaData object used to configure the pool.
     * @param metrics The Metrics object used to track pool statistics, or null.
     */
    public JDBCPool(PoolMetaData metad, Metrics metrics) {
	super( metad );
		this.metrics = metrics;
		deployedDataSource = false;
		// metadata is set by super(metad) and must be a JDBCPoolMetaData, or this cast throws
		// ClassCastException.
		info = (JDBCPoolMetaData)metadata;
		initLogger();
		// A data source exists only when a JNDI name is configured. Without one, getDataSource
		// throws, and deploy and undeploy do nothing.
		if( null != info.getJNDIName() ) {
			// Create a new <code>DataSource</code> for this pool
   			datasource = new JRunDataSource( info.getDbname(), info.getJNDIName(), metrics );
		}
		else {
			if( getLogger().isInfoEnabled() ) {
				getLogger().logInfo( RB.getString( this, "JDBCPool.noJNDI", info.getDbname() ) );
			}
		}
		
		// Failures in init are logged, not thrown, so createPool still registers the pool.
		try {
			init();
		}
		catch( Exception e ) {
			if( getLogger().isErrorEnabled() ) {
				getLogger().logError( RB.getString( this, "JDBCPool.initError" ), e );
			}
		}
    }

    /**
     * Initialize any system resources needed by this JDBCPool object.
     */
    public void init() 
		throws Exception
	{          
		if( metrics != null ) {
			// A dbname of "orders" gives names such as "jdbc.orders.activeConnections".
			String prefix = "jdbc." + info.getDbname() + ".";
			activeConnections = metrics.createMetric( prefix + "activeConnections" );
			poolSize = metrics.createMetric( prefix + "poolSize" );
			queryDuration = metrics.createMetric( prefix + "queryDuration", true );
			queryCount = metrics.createMetric( prefix + "queryCount", true );
			timeouts = metrics.createMetric( prefix + "timeouts", true );

            // The same metrics for all the pools.  Shouldn't be destroyed by this pool.
			totalActiveConnections = metrics.findMetric("jdbc.activeConnections" );
			if( totalActiveConnections == -1 ) { 
				totalActiveConnections = metrics.createMetric( "jdbc.activeConnections" );
			}
			totalPoolSize = metrics.findMetric("jdbc.poolSize" );
			if( totalPoolSize == -1 ) { 
				totalPoolSize = metrics.createMetric( "jdbc.poolSize" );
			}
			totalQueryDuration = metrics.findMetric("jdbc.queryDuration" );
			if( totalQueryDuration == -1 ) { 
				totalQueryDuration = metrics.createMetric( "jdbc.queryDuration", true );
			}
			totalQueryCount = metrics.findMetric("jdbc.queryCount" );
			if( totalQueryCount == -1 ) { 
				totalQueryCount = metrics.createMetric( "jdbc.queryCount", true );
			}
			totalTimeouts = metrics.findMetric("jdbc.timeouts" );
			if( totalTimeouts == -1 ) { 
				totalTimeouts = metrics.createMetric( "jdbc.timeouts", true );
			}
		}
		
		// Metadata and encrypter are prepared before super.init() and before create() below, which
		// decrypts the password when it is encrypted.
		info.init();
		initEncrypter();
		
		// Save the initial connection SQL so it can be restored after the
		// base pool has been initialized.
		String initConSQL = info.getInitialConnectionSql();
		super.init();

		// Initialize the SQL cache
		if (info.isCacheEnabled())
		{
		   sqlcache = new SQLCache(this, info.getCacheSize(), info.getCacheRefreshInterval());
		}

		// Initialize one sql statement, if requested
		if (info.getInitialPoolSql() != null) {
            try{
				// Built by create() with the pool's configured credentials, so the initial
				// connection SQL runs on it first.
				JRunConnection pc = (JRunConnection)create();
				Connection c = pc.getPhysicalConnection();
				Statement s = c.createStatement();
				s.execute(info.getInitialPoolSql());
            }
            catch(SQLException sqe){
				// This failure aborts the rest of init, so the data source is never bound. The
				// constructor only logs it.
				throw new SQLException( RB.getString( this, "JDBCPool.initSQLError", sqe.toString()));
            } 
		}
		
		// Restore the initial connection SQL
           info.setInitialConnectionSql(initConSQL);

		// Statement pooling is turned off when pooling is disabled
		if( info.isDisablePooling() ) {
			// Runs after super.init(), so the setting only applies from here on.
			info.setPoolStatements(false);
		}

		// Bind the datasource to JNDI so EJBs and servlets can use it.
		deployDataSource();		
    }

    public Metrics getMetrics() {
		return metrics;
    }

    public void setDataSource( JRunDataSource ds ) {
		datasource = ds;
    }
	
    /** 
     * Returns the datasource for this pool.
     * @return Subclass of <code>javax.sql.DataSource</code>
     * @throws NullPointerException if there is no <code>DataSource</code>
     */
    public DataSource getDataSource() {
		// JDBCManager.getPoolByJNDIName relies on this exception to skip pools without a data
		// source.
		if( datasource == null ) {
			throw new NullPointerException( 
				RB.getString( this, "JDBCPool.noDataSource", info.getDbname() ) );
		}
		return datasource;
    }

    /**
     * Binds the <code>DataSource</code> to JNDI.  
     */
    public void deployDataSource() {
		if( datasource == null ) return;
		try {
			Context ctx = JndiSecurityHelper.getInitialContext(null);
			String jndiName = info.getJNDIName();
			// On failure nothing is thrown and deployedDataSource keeps its previous value.
			ContextUtil.rebind( ctx, jndiName, datasource );
			deployedDataSource = true;
			if( getLogger().isInfoEnabled() ) {
				getLogger().logInfo(  RB.getString( this, "JDBCPool.boundDataSource",jndiName ) );
			}
		}
		catch( Exception e ) {
			getLogger().logError( RB.getString(
				this, 
				"JDBCPool.unableToBind", 
				info.getJNDIName(), 
				e.getMessage() 
			) );
		}
    }

    /**
     * Removes datasource from JNDI.
     */
    public void undeployDataSource() {
		if( datasource == null ) return;
		try {
			Context ctx = JndiSecurityHelper.getInitialContext(null);
			// On failure nothing is thrown and deployedDataSource stays true.
			ctx.unbind( info.getJNDIName() );
			deployedDataSource = false;
			if( getLogger().isInfoEnabled() ) {
			getLogger().logInfo( RB.getString(
				this, 
				"JDBCPool.unboundDataSource", 
				info.getJNDIName() 
			) );
			}
		}
		catch( Exception e ) {
			getLogger().logError( RB.getString(
				this, 
				"JDBCPool.unableToUnbind", 
				info.getJNDIName(), 
				e.getMessage() 
			) );
		}
	}
	
	/** 
	* Indicates whether the datasource for this pool has been deployed to JNDI.
	*/
	public boolean isDataSourceDeployed() { return deployedDataSource; }

	/**
	 * Allows an SQLCache object to be set externally.
	 */
	public void setCache(SQLCache cache)
	{
	   sqlcache = cache;	
	}

	/**
	 * Returns the SQLCache object being used by this JDBCPool (if any).
	 */
	public SQLCache getCache()
	{
	   return sqlcache;	
	}

	/**
	 * Initialize the JRunCrypter object used to decrypt passwords stored in this
	 * JDBCPool's metadata.
	 */
    public void initEncrypter() {
		String encrypterClass = info.getEncryptionClass();
	
		// Assume no encryption if a class was not specified
		if( encrypterClass != null ) {
			try {
				Class clazz = Class.forName( encrypterClass );
				// If this fails, encrypter stays null, and paths that decrypt an encrypted
				// password then throw NullPointerException.
				encrypter = (JRunCrypter)clazz.newInstance();
			} 
			catch( Exception e ) {
				getLogger().logError( RB.getString(
					this, 
					"JDBCPool.unableToInstantiateEncryptionClass", 
					encrypterClass 
				), e );
			}
		}
	}

	/**
	 * Check to see if we are using the SQLCache with this JDBCPool.
	 */
	public boolean usingCache()
   {
   if (sqlcache == null)
   {
   	return false;
   }
   else
   {
   	return true;
   }
	}

	/**
	 * Force a refresh from the data source of this pool's SQLCache.
	 */
	public void refreshCache()
	{
		if (usingCache())
		{
   	 sqlcache.forceRefresh();
		}
	}
	
	/** 
	 * Return the class name of the driver used by this pool.
	 */
   public String getDriver() { return info.getDriver(); }
	
	/** 
	 * Return the JDBC URL used by this pool, based on this pool's metadata.
	 */
   public String getURL() { return info.getURL(); }
	
	/** 
	 * Return the user name used by this pool, based on this pool's metadata.
	 */
   public String getUserName() { return info.getUserName(); }

	/** 
	 * Return the password used by this pool, as stored in this pool's metadata.
	 */
   public String getPassword() { return info.getPassword(); }

   /**
	 * Return the transaction isolation level used by this pool.  The transaction
	 * isolation level is specified via this pool's metadata.
	 */
   public int getIsolationLevel() { 
		// READ_COMMITTED is kept when the configured level cannot be read.
		int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		try  {
			isolationLevel = info.getIntIsolationLevel();
		} catch (MetaDataException metaDataException) {
			getLogger().logError (metaDataException.getMessage());
		}
		return isolationLevel;
	}
	
	/**
	 * Returns <code>true</code> if this pool is configured to use native
	 * query result sets.
	 */
	public boolean isUsingNativeResults() { return info.isNativeResults(); }

	/**
	 * Returns <code>true</code> if <code>PreparedStatements</code>
	 * produced by this pool are to be cached.
	 */
	public boolean isUsingPoolStatements() { return info.getPoolStatements(); }
	
	/**
	 * Gets the name of the transactional domain associated with this pool.
	 */
	public String getTransactionDomain() { return info.getTransactionDomain(); }

	/** 
	 * Return <code>true</code> if the connection properties are the same as
	 * those used by this pool.
	 */
   public boolean equals(Object o)
   {
	    try
	    {
			// A non-JDBCPool argument, or a null URL, user, password or driver on either pool,
			// ends in the catch and returns false.
			JDBCPool p = (JDBCPool)o;
			if(!(p.getURL().equals(getURL())))
			{
			    return false;
			}
			if(!(p.getUserName().equals(getUserName())))
			{
		    	    return false;
			}
			if(!(p.getPassword().equals(getPassword())))
			{
		    	    return false;
			}
			if(!(p.getDriver().equals(getDriver())))
			{
		    	    return false;
			}
	    }
	    catch(Exception e)
	    {
			return false;
	    }
	    return true;
	}

    /**
     * Check the specified credentials.
     * @param username User name to check.
     * @param password Password to check.
     */

	public void checkCredentials(String username, String password) throws SQLException {
		// The password is checked only when username equals the configured user; any other name
		// returns without an error.
		if( info.getUserName().equals(username) ) {
			if ( (info.isEncrypted() ? encrypter.decrypt(this.getPassword()) : this.getPassword()).equals(password) )
			{return;}
			else
			{throw new SQLException ( RB.getString( this, "JDBCPool.credentialsFailed", username) );}	
		}
	}

    /**
     * Return the <code>event.getSource()</code> to its <code>Container</code> when
     * <code>close</code> is called on the delegate JDBC connection.
     */
    public void connectionClosed(ConnectionEvent event) {
		if( getLogger().isDebugEnabled() ) {
			getLogger().logDebug( RB.getString( this, "JDBCPool.returningConnection", info.getDbname() ) );
		}
		returnConnection((JRunConnection)event.getSource());
    }
	
    /**
     * Handles JDBC connection error events.  If {@link JDBCPoolMetaData#isRemoveOnExceptions()} 
     * returns <code>true</code> then close the physical connection.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
		if( info.isRemoveOnExceptions() ) {
			JRunConnection pcon = (JRunConnection)event.getSource();
			// A connection already flagged is ignored, so close and return happen once per
			// connection.
			if( pcon.isConnectionError() ) return;
			
			try {
				Connection c = pcon.getPhysicalConnection();
				c.close();
			}
			catch( SQLException e ){
			} 
			finally {
				// Set in finally so the flag holds even if close failed. validate() then rejects
				// this connection, and the next checkout expires it.
				pcon.setConnectionError( true );
				returnConnection( pcon );
				if( getLogger().isInfoEnabled() ) {
					getLogger().logInfo( RB.getString( this, "JDBCPool.removedOnException", info.getDbname() ) );
				}
			}
		}
    }

	/**
	 * Get a connection.  First attempt to find an existing connection in the pool that
	 * has the same credentials provided, if that fails then create a new connection.
	 * 
	 * @see ObjectPool#checkOut()
	**/
	protected synchronized Object checkOut(String username, String password) throws Exception {
		Object obj = null;

	   	// At least 30 attempts, each followed by a wait of up to one second. A poolRetry of 10
	   	// gives 30 attempts; 60 gives 60.
	   	int retries = (info.getPoolRetry() > 30) 
			? info.getPoolRetry() 
			: 30;

      	// Try to support system state changes while spinning 
      	for (int i=0;i<retries;i++) {
			obj = _checkOut(username, password);
			if ( obj != null ) {
		  		return obj;
			}
			else {
		  		// wait releases this pool's monitor, so other threads can return connections while
		  		// this one sleeps.
		  		this.wait(1000);
			}
      	}

      	// All connections in the pool are checked out and no new connection
      	// could be created.
      	String size = new Integer(info.getMaximumSize()).toString();
      	throw new Exception( RB.getString( this, "JDBCPool.NoConnectionsAvailable", info.getName(), size ) );
    }

	/** 
	 * The smart guts of checkOut() which iterates over the entire pool.
	 * @return Object A valid and reserved object.
	**/
	protected synchronized Object _checkOut(String username, String password) throws Exception {
		long now = System.currentTimeMillis();
		Object o = null;

		if (unlocked.size() > 0) {
			Enumeration e = unlocked.keys();
			while (e.hasMoreElements()) {
				o = e.nextElement();

				// A connection whose XA resource is still active is left in unlocked and skipped.
				if (holdingLock(o)) {
					o = null;
					continue;
				}
				else {
					// check the security credentials
					if (matchSecurityInfo(username, password, o)) {
						// check the validity of each o
						if (validate(o)) {
							// move it from unlocked to locked
							unlocked.remove(o);
							locked.put(o, new Long(now));
							// Leave the loop so the metrics below are updated
							break;
						}
						else {
							// expire bad ones
							count--;
							// Expiring a connection that fails validation lowers count, so a
							// replacement can be created below the maximum.
							unlocked.remove(o);
							expire(o);
							o = null;
						}
					}
					else {
						o = null;	
					}
				}
			}
		}
		if (o != null) {
		    if( metrics != null ) {
		    	metrics.updateMetric( activeConnections, 1 );
		    	metrics.updateMetric( totalActiveConnections, 1 );
		    }
			if( getLogger().isDebugEnabled() ) {
				getLogger().logDebug( RB.getString( this, "JDBCPool.returnedExisting" ) );		
			}
			return o;
		}

		// if not maxed out create the o
		if (count < metadata.getMaximumSize()) {
			// create a new an object
			o = create(username, password);
			// New connections go straight to locked. They reach unlocked only when they are
			// checked in.
			locked.put(o, new Long(now));
			count++;
			if( getLogger().isDebugEnabled() ) {
				getLogger().logDebug( RB.getString( this, "JDBCPool.createNewObject" ) );
			}
		    if( metrics != null ) {
		    	metrics.updateMetric( activeConnections, 1 );
		    	metrics.updateMetric( totalActiveConnections, 1 );
		    }
			return o;
		}

		// The pool has maxed out, see a) if it can and 
		// b) is expected to be exceeded.  If so return new object.
		if (metadata.isMaximumSoft()) {
			if( getLogger().isDebugEnabled() ) {
				getLogger().logDebug( RB.getString( ObjectPool.class, "ObjectPool.maxSoft" ) );
			}
			// With a soft maximum, count keeps growing past getMaximumSize(), with no upper bound.
			o = create(username, password);
			locked.put(o, new Long(now));
			count++;
		    if( metrics != null ) {
		    	metrics.updateMetric( activeConnections, 1 );
		    	metrics.updateMetric( totalActiveConnections, 1 );
		    }
			return o;
		}

		// Return null if the pool was already maxed out and max is hard.
		return null;
	}

	/**
	 * Check a to see if the Object is holding a lock on a table.  This is
	 * only relevant to JDBCPool objects.
	 */
	protected boolean holdingLock(Object o) {
		try {
			JRunConnection jcon = (JRunConnection)o;
			ConnectionXAResource xaRes = 
				(ConnectionXAResource)jcon.getXAResource();
			if( xaRes != null && xaRes.isActive() ) {
			return true;
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return false;
	}

    /**
      * Return an object to be used in the pool using default security credentials.
      * @return Object.
     */
    protected Object create() throws SQLException {
		// Uses the configured user and the password, decrypted first when the metadata marks it
		// encrypted.
		return create(info.getUserName(), 
				info.isEncrypted() ? encrypter.decrypt(info.getPassword()) : info.getPassword());
    }
    
    /**
      * Return an Object to be used in the pool.
      * @return Object.
     */
    protected Object create(String username, String password)
		throws SQLException
    {
		Connection con = createPhysicalConnection(username, password);
		JRunConnection pcon = new JRunConnection(con, this);
		// Registers this pool so connectionClosed and connectionErrorOccurred receive this
		// connection's events.
		pcon.addConnectionEventListener(this);
		// These stored values are what matchSecurityInfo compares on later checkouts.
		pcon.setUsername(username);
		pcon.setPassword(password);
		if( metrics != null ) {
		    metrics.updateMetric( poolSize, 1 );
		    metrics.updateMetric( totalPoolSize, 1 );
		}
		return pcon;
    }

    /**
     * Create and initialize a physical JDBC connection, if we can.
     */
    private Connection createPhysicalConnection(String username, String password) 
    throws SQLException 
    {
		if(info.getDriver() == null || info.getURL() == null) {
			throw new SQLException( RB.getString( this, "JDBCPool.noDriver" ) );
		}
		
		Connection con = null;
		try  {
			// The driver is loaded through the thread's context class loader and instantiated
			// directly.
			Driver d = (Driver)(Class.forName(info.getDriver(),true, Thread.currentThread().getContextClassLoader()).newInstance());

			Properties p = new Properties();
			// A null user or password is left out. Connection arguments added next can overwrite
			// the "user" and "password" keys.
			if(username != null) {p.put("user", username);}
			if(password != null) {p.put("password", password);}

			Iterator iterator = info.getConnectionArguments();
			while (iterator.hasNext()) 
			{
				ConnectionArgumentMetaData md = (ConnectionArgumentMetaData)iterator.next();
				p.put(md.getArgumentName(), md.getArgumentValue());
			}

			// If this driver rejects the URL, DriverManager picks any registered driver that
			// accepts it.
			if( d.acceptsURL ( info.getURL() ) ) {
				con = d.connect(info.getURL(), p);
			}
			else {
				Class.forName(info.getDriver(),true, 
					Thread.currentThread().getContextClassLoader()).newInstance();
				con = DriverManager.getConnection(info.getURL(), p);
			}
			
			try {
				// A driver that cannot set the isolation level still yields a connection; the
				// failure is only logged at debug level.
				con.setTransactionIsolation(info.getIntIsolationLevel());
			} catch (Exception ignorable) {
				if( getLogger().isDebugEnabled() ) {
					getLogger().logDebug( RB.getString( 
						this, 
						"JDBCPool.isoNotSupported", 
						info.getDriver()) 
					);
				}
			}
         
			if (info.getInitialConnectionSql() != null) {
				Statement s = null;
				try {
					s = con.createStatement();
					s.execute(info.getInitialConnectionSql());
					s.close();
				}
				catch(SQLException sqe) {
					closeResources(con, s, null);
					// This RuntimeException is caught by the generic catch below and resurfaces as
					// a SQLException carrying its message.
					throw new RuntimeException("Init SQL Suffered a SQLException: " + sqe);
				} 
				
			}
			return con;
		}		
		catch( ClassNotFoundException cnfex ) {
			getLogger().logError( RB.getString( this, "JDBCPool.noDriverFound", info.getDbname() ), cnfex );
			throw new SQLException( RB.getString(
				this, 
				"JDBCPool.noDriverFound", 
				info.getDbname(), 
				cnfex.getMessage() 
			) );
		}		
		catch( SQLException sqlex ) {
			String emesg = RB.getString( this, "JDBCPool.driverError", sqlex.toString() );
			getLogger().logError( emesg, sqlex );
			// The rethrown SQLException keeps only the message text; the original is passed to the
			// logger.
			throw new SQLException( emesg );
		}
		catch( Exception e ) {
			getLogger().logError( e.getMessage(), e );
			throw new SQLException( e.getMessage() );
		}
    }

    /**
     * Check the validity of a connection using <code>validate()</code>.
     */    
    public boolean validateJRunConnection(JRunConnection jcon) {
		return validate( jcon );
    }
    
    /**
     * Matches the security information passed to a connection's security information.
     */
    protected boolean matchSecurityInfo(String username, String password, Object conn) {
		boolean matched = false;
		
		JRunConnection pcon = (JRunConnection)conn;
		// Both values must be non-null to match. A checkout with null credentials never reuses an
		// idle connection: it creates one while under the maximum. With a hard maximum reached, it
		// returns null until checkOut runs out of retries.
		if(username != null && password != null &&
			username.equals(pcon.getUsername()) &&
			password.equals(pcon.getPassword())) {
			matched = true;
		}	
		
		return matched;
    }
    
    /**
     * Check the validity of the object.
	 * @return boolean
     */
    protected boolean validate(Object o) {
	boolean valid = false;

	JRunConnection pcon = (JRunConnection)o;

	try {
	    // A flagged or closed physical connection is invalid, and no validation query is run on
	    // it.
	    if ( !( pcon.isConnectionError() ) && !(pcon.getPhysicalConnection().isClosed()) ){
		valid = true;
	    }
	}
	catch ( SQLException e ){}
				
	// A null or empty validation query skips the query. Otherwise it runs on every reuse and must
	// execute without an exception.
	if ( valid && info.getValidationQuery() != null 
	     && !( info.getValidationQuery().equals("") ) ){
	    valid = false;
	    
	    Connection con = null;
	    Statement vs = null;
	    ResultSet rs = null;
	    
	    try {
		con = pcon.getPhysicalConnection();
		vs = con.createStatement();
		vs.execute(info.getValidationQuery());
		valid = true;
	    }
	    catch (Exception e){
		if( getLogger().isDebugEnabled() ) {
		    getLogger().logDebug( 
			RB.getString(
			    this,
			    "JDBCPool.failedToValidate", info.getValidationQuery()
			), 
			e 
		    );
		}
	    }
	    finally {
		// rs is never assigned; closeResources accepts null.
		closeResources(vs, rs);
	    }
	} 
	
	return valid;
    }
    
    /**
     * Destroy the object.
     */
    protected void expire(Object o ){
	try {
			JRunConnection pcon = (JRunConnection)o;
			pcon.removeConnectionEventListener(this);
			// The listener is removed before close, so events from closing it no longer reach this
			// pool.
			pcon.close();
	        if( metrics != null ) {
		    	// timeouts counts every expiry, including connections dropped for failing
		    	// validation during checkout.
		    	metrics.updateMetric( timeouts, 1 );
		    	metrics.updateMetric( totalTimeouts, 1 );
		    	metrics.updateMetric( poolSize, -1 );
		    	metrics.updateMetric( totalPoolSize, -1 );
				// active connections has already been updated at this point
		    }
	}
	
	catch( Exception e ){
	    // suppress
		}
	// kill o reference
	o = null;
    }
    
    /**
     * Request a JDBC Connection from the pool using the pool's configured credentials.
     */
    public Connection requestConnection() throws SQLException 
    {
	try {
	    JRunConnection pcon = (JRunConnection)checkOut( 
			info.getUserName(), 
			info.isEncrypted()? encrypter.decrypt(info.getPassword()) : info.getPassword() 
			);
	    return pcon.getConnection();
	} 
	catch (SQLException sqle) {
	    getLogger().logError(sqle.getMessage(), sqle);
	    throw new SQLException(sqle.getMessage());
	}
	catch (Exception e) {
	    getLogger().logError( RB.getString( 
		this, 
		"JDBCPool.nonSQLError", info.getDbname() 
	    ), e );
	    throw new SQLException(e.getMessage());
	}
    }
	
    /**
     * Request a JDBC <code>Connection</code> from the pool which matches the specified
     * credentials.
     */
    public Connection requestConnection(String username, String password) 
    throws SQLException {
	try {
	    JRunConnection pcon = (JRunConnection)checkOut(username, password);
	    return pcon.getConnection();
	} 
	catch (SQLException sqle) {
	    getLogger().logError(sqle.getMessage(), sqle);
	    throw new SQLException(sqle.getMessage());
	}
	catch (Exception e) {
	    getLogger().logError( RB.getString( 
		this, "JDBCPool.nonSQLError", info.getDbname() 
	    ), e );
	    throw new SQLException(e.getMessage());
	}
    }
    
    /**
     * Return the connection to the pool.
     */
    public void returnConnection(JRunConnection pcon) {
	// checkIn runs, and the active-connection metrics drop, only when clean() returns true.
	if(pcon.clean()) {
	    checkIn(pcon);  
	if( metrics != null ) {
	    metrics.updateMetric( activeConnections, -1 );
	    metrics.updateMetric( totalActiveConnections, -1 );
	}    
	}
    }

    /**
     * Close all JDBC Connections in the pool.
     */
    public void closeAllResources() {
		// The data source is unbound before the pooled connections are closed.
		undeployDataSource();
		super.closeAllResources();
    }

    /**
     * Utility method to close a ResultSet, Statment, and JDBC Connection.
     */
    static public void closeResources(Connection con, Statement statement, ResultSet resultset) {
		// Closed in the order result set, statement, connection. Each may be null, and errors are
		// dropped.
		closeResultSet( resultset );
		closeStatement( statement );
		closeConnection( con );
    }
    
    /**
     * Utility method to close a ResultSet and a Statment
     */
    static public void closeResources(Statement statement, ResultSet resultSet) {
		closeResultSet( resultSet );
		closeStatement( statement );
    }

    /**
     * Utility method to close a JDBC connection.
     */
    static public void closeConnection( Connection con ) {
		try {
			if( con != null ) {
				con.close();
			}
		}
		catch( SQLException e ) {
		}		
	}
	
    /**
    * Close a Statement
    */
    static public void closeStatement( Statement statement ) {
		try {
			if( statement != null ) {
	    	statement.close();
			}
		}
		catch( SQLException e ) {
		}
	}

    /**
     * Close a ResultSet
     */
    static public void closeResultSet(ResultSet rs){
       try {
	  if(rs != null){
	     rs.close();
	  }
       }
       catch(SQLException e){
       }
    }
}
