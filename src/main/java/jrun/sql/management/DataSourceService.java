package jrun.sql.management;

import java.rmi.RemoteException;

import javax.naming.Context;
import javax.naming.LinkRef;

import jrun.naming.JndiSecurityHelper;
import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;
import jrun.sql.pool.JDBCPoolMetaData;

import solberel.metrics.Metrics;
import solberel.pool.ObjectPool;
import solberel.pool.management.ObjectPoolService;
import solberel.util.RB;
import solberel.xml.MetaDataException;

/** The DataSourceService manages a connection pool.
 */
public class DataSourceService
  extends ObjectPoolService
  implements DataSourceServiceMBean
{
  private JDBCPoolMetaData jdbcMeta;

  /** Make one of these
   */
  public DataSourceService()
  {
    metadata = new JDBCPoolMetaData();
    jdbcMeta = (JDBCPoolMetaData)metadata;
  }
  
  /**
   * Make one of these
   * @param metadata jdbcpool meta data
   */
  public DataSourceService(JDBCPoolMetaData metadata)
  {
    // The parameter shadows the inherited field, so the assignment goes through this; jdbcMeta
    // then aliases the same object.
    this.metadata = metadata;
    jdbcMeta = metadata;
  }

  /** Called by ServiceManager to start our service.
   */
  @Override
  public void start() throws Exception
  {
    updateStatus(1);

    JDBCManager m = JDBCManager.getInstance();
    
    Metrics metrics = null;
    // check if we need to create metrics monitoring
    if(getLogger().isMetricsEnabled())
      metrics = createMetrics();
    
    // The pool is registered in JDBCManager under its name. stop and the statistics getters later
    // look it up by getDbname, so renaming the pool while it runs breaks that lookup.
    JDBCPool pool = m.createPool((JDBCPoolMetaData)metadata, 
        metrics);
        
    if (getLogger().isInfoEnabled())
    {
      getLogger().logInfo(RB.getString(this, "DataSourceService.startedPool", 
          getDbname()));
    }
    
    // get the default data source
    if (pool.isDefault()) {
      try 
      {
        String defaultName = getJNDIName();
        Context ctx = JndiSecurityHelper.getInitialContext(null);

        // create the bindings
        // jdbc default resource-ref
        ctx.bind("DefaultDataSource", new LinkRef(defaultName));

        if (getLogger().isInfoEnabled()) {
          getLogger().logInfo(RB.getString(this, "DataSourceService.boundDefaultAlias",
              "DefaultDataSource", getJNDIName()));
        }
      }
      catch (Exception e) 
      {
        getLogger().logError(
          RB.getString(this, "DataSourceService.defaultBindFailure",
                                 "DefaultDataSource", getJNDIName()), e);
      }
    }
    updateStatus(3);
  }

  /** Called by ServiceManager to stop our service.
   */
  @Override
  public void stop() throws Exception
  {
    updateStatus(4);
    JDBCManager m = JDBCManager.getInstance();
    JDBCPool pool = (JDBCPool) m.getPool(getDbname());
    m.removePool(getDbname());
    if (getLogger().isInfoEnabled())
    {
      getLogger().logInfo(RB.getString(this, "DataSourceService.stoppingPool", getDbname()));
    }
    pool.closeAllResources();
    // Clearing the local variable has no effect beyond this method.
    pool = null;
    
    updateStatus(5);
  }

  /**
   * Only the started state counts as running; the starting and stopping states return false.
   */
  public boolean isRunning()
  {
		if (getStatus()!= 3) return false;
		return true;
  }
  
  /**
   * returns the driver name
   * @return the driver name
   */
  public String getDriver()
  {
    return jdbcMeta.getDriver();
  }

  /**
   * sets the driver name
   * @param driver the driver name
   */
  public void setDriver(String driver)
  {
    jdbcMeta.setDriver(driver);
  }

  /** URL for the database
   */
  public String getURL()
  {
    return jdbcMeta.getURL();
  }

  /** set the URL for the database
   *@param URL URL of the db
   */
  public void setURL(String URL)
  {
    jdbcMeta.setURL(URL);
  }

  /** return the user name (if any)
   */
  public String getUserName()
  {
    return jdbcMeta.getUserName();
  }

  /** set the user name (if any)
   *@param username the user name
   */
  public void setUserName(String username)
  {
    jdbcMeta.setUserName(username);
  }

  /** return the password (if any)
   *@return the password
   */
  public String getPassword()
  {
    return jdbcMeta.getPassword();
  }
  
  /** set the password (if any)
   *@param password the password
   */
  public void setPassword(String password)
  {
    jdbcMeta.setPassword(password);
  }
  
  /**
   * return the name of the pool
   *@return the name of the pool
   */
  public String getDbname()
  {
    return jdbcMeta.getName();
  }
  /**
   * set the name of the pool
   * @param n the name of the pool
   */
  public void setDbname(String n)
  {
    jdbcMeta.setName(n);
  }

  /** return the JNDI name to bind the pool to
   *@return the JNDI name to bind the pool to
   */
  public String getJNDIName()
  {
    return jdbcMeta.getJNDIName();
  }

  /** set the JNDI name to bind the pool to
   *@param n the JNDI name to bind the pool to
   */
  public void setJNDIName(String n)
  {
    jdbcMeta.setJNDIName(n);
  }

  /**
   * get the pool description
   * @return the pool description
   */
  public String getDescription()
  {
    return jdbcMeta.getDescription();
  }
  
  /**
   * set the pool description
   * @param desc the pool description
   */
  public void setDescription(String desc)
  {
    jdbcMeta.setDescription(desc);
  }

  /** use vendor result set types
   *@return whether JDBC type conversions are performed
   */
  public boolean isNativeResults()
  {
    return jdbcMeta.isNativeResults();
  }

  /** use vendor result set types
   *@param b whether JDBC type conversions are performed
   */
  public void setNativeResults(boolean b)
  {
    jdbcMeta.setNativeResults(b);
  }

  public boolean isDataSourceDeployed()
  {
    // This assumes the pool is registered. Called before start or after stop, the lookup yields
    // nothing and the next call fails.
    JDBCPool pool = (JDBCPool) JDBCManager.getInstance().getPool(getDbname());
    return pool.isDataSourceDeployed();
  }

  /**
   * This SQL is executed when the pool is created.
   */
  public String getInitialPoolSQL()
  {
    return jdbcMeta.getInitialPoolSql();
  }

  public void setInitialPoolSQL(String sql)
  {
    jdbcMeta.setInitialPoolSql(sql);
  }

  /**
   * This SQL is executed when a db connection is first created.
   */
  public String getInitialConnectionSQL()
  {
    return jdbcMeta.getInitialConnectionSql();
  }
  
  public void setInitialConnectionSQL(String sql)
  {
    jdbcMeta.setInitialConnectionSql(sql);
  }
  
  /**
   * whether to remove connections on exception
   * @return whether to remove connections on exception
   */
  public boolean isRemoveOnExceptions()
  {
    return jdbcMeta.isRemoveOnExceptions();
  }

  /**
   * set whether to remove connections on exception
   * @param b whether to remove connections on exception
   */
  public void setRemoveOnExceptions(boolean b)
  {
    jdbcMeta.setRemoveOnExceptions(b);
  }

  /** Initial number of DB connections to make
   *@return number of DB connections to make
   */
  @Override
  public int getInitialConnections() {
    return getInitialObjects();
  }

  /** Initial number of DB connections to make
   *@param n number of DB connections to make
   */
  @Override
  public void setInitialConnections(int n) {
    setInitialObjects(n);
  }

  /** Amount of time to wait for a connection before timing out
   *@return amount of time to wait for a connection before timing out
   */
  @Override
  public int getConnectionTimeout() {
    return getObjectTimeout();
  }

  /** Amount of time to wait for a connection before timing out
   *@param n amount of time to wait for a connection before timing out
   */
  @Override
  public void setConnectionTimeout(int n) {
    setObjectTimeout(n);
  }
  
  /**
   * Determines if JRun pools Statements.
   *
   * @return whether JRun pools Statements
   */
  public boolean getPoolStatements() 
  {
      return jdbcMeta.getPoolStatements();
  }

  /**
   * Determines if JRun pools Statements.
   *
   * @param b whether JRun pools Statements
   */
  public void setPoolStatements(boolean b) 
  {
    jdbcMeta.setPoolStatements(b);
  }

  /**
   * Returns the transaction timeout for all transactioning connections
   * @return int
   */
  public int getTransactionTimeout()
  {
    return jdbcMeta.getTransactionTimeout();
  }
  /**
   * Sets the transaction timeout for all transactioning connections
   * @param n Transaction timeout
   */
  public void setTransactionTimeout(int n)
  {
    jdbcMeta.setTransactionTimeout(n);
  }
  /**
   * Returns the distributed transaction security domain
   * @return String
   */
  public String getTransactionDomain()
  {
    return jdbcMeta.getTransactionDomain();
  }
  /**
   * Sets the distributed transaction security domain
   * @param txdomain String
   */
  public void setTransactionDomain(String txdomain)
  {
    jdbcMeta.setTransactionDomain(txdomain);
  }

  /**
   * Get the isolation level database connections will use
   * @return the isolation level
   */
  public String getIsolationLevel()
  {
    return jdbcMeta.getIsolationLevel();
  }

  /**
   * Set the isolation level to apply to all database connections
   * @param s the isolation level 
   */
  public void setIsolationLevel(String s)
  {
    jdbcMeta.setIsolationLevel(s);
  }

  /**
   * Return whether the DB pool caches connections
   * @return whether the DB pool caches connections
   */
  public boolean isCacheEnabled()
  {
    return jdbcMeta.isCacheEnabled();
  }

  /**
   * Set whether the DB pool caches connections
   * @param b whether the DB pool caches connections
   */
  public void setCacheEnabled(boolean b)
  {
    jdbcMeta.setCacheEnabled(b);
  }

  /**
   * Get the size of the connection cache
   * @return the size of the connection cache
   */
  public int getCacheSize()
  {
    return jdbcMeta.getCacheSize();
  }

  /**
   * Set the size of the connection cache
   * @param n the size of the connection cache
   */
  public void setCacheSize(int n)
  {
    jdbcMeta.setCacheSize(n);
  }

  /**
   * Get the number of seconds a connection will remain in the cache
   * before being refreshed
   * @return the number of seconds
   */
  public int getCacheRefreshInterval()
  {
    return jdbcMeta.getCacheRefreshInterval();
  }

  /**
   * Set the number of seconds a connection will remain in the cache
   * before being refreshed
   * @param seconds the number of seconds
   */
  public void setCacheRefreshInterval(int seconds)
  {
    jdbcMeta.setCacheRefreshInterval(seconds);
  }
  
  /**
   * set the query to be executed to verify connection is still valid before using it
   * @param s the query
   */
  public void setValidationQuery(String s){
      jdbcMeta.setValidationQuery(s);
  }
  
  /**
   * get the query to be executed to verify connection is still valid before using it
   * @return query
   */
  public String getValidationQuery() {
      return jdbcMeta.getValidationQuery();
  }

  /**
   * Get number of available connections
   * @return number of available connections
   */
  public int getAvailableConnections()
  {
    // Live counts come from the registered pool, not from the metadata, so these getters only work
    // while the service is started.
    ObjectPool pool = JDBCManager.getInstance().getPool(getDbname());
    return pool.numCheckedInObjects();
  }

  /**
   * Get number of unavailable connections
   * @return number of unavailable connections
   */
  public int getUnavailableConnections()
  {
    ObjectPool pool = JDBCManager.getInstance().getPool(getDbname());
    return pool.numCheckedOutObjects();
  }

  /**
   * Get total number of connections
   * @return total number of Connections
   */
  public int getTotalConnections()
  {
    ObjectPool pool = JDBCManager.getInstance().getPool(getDbname());
    return pool.numTotalObjects();
  }
 
  /**
   * Return whether the DB pool is encrypted
   * @return whether the DB pool is encrypted
   */
  public boolean isEncrypted()
  {
    return jdbcMeta.isEncrypted();
  }

  /**
   * Set whether the DB pool is encrypted
   * @param encrypted whether the DB pool is encrypted
   */
  public void setEncrypted(boolean encrypted)
  {
    jdbcMeta.setEncrypted(encrypted);
  }
  
  /**
   * Return the DB pool encryption class
   * @return the DB pool encryption class
   */
  public String getEncryptionClass()
  {
    return jdbcMeta.getEncryptionClass();
  }
  
  /**
   * Set the DB pool encryption class
   * @param encClass the DB pool encryption class
   */
  public void setEncryptionClass(String encClass)
  {
    jdbcMeta.setEncryptionClass(encClass);
  }
  
  /*
   * persists the pool MetaData as an XML document
   */
  public void persistXML() throws RemoteException {
    try {
      jdbcMeta.exportDocument();
    } catch(MetaDataException mde) {
      throw new RemoteException(mde.getRootCause().getLocalizedMessage());
    } catch(Exception e) {
      throw new RemoteException(e.getLocalizedMessage());
    }
  }
  

}
