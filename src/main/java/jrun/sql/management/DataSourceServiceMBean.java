package jrun.sql.management;

import java.rmi.RemoteException;

import solberel.pool.management.ObjectPoolServiceMBean;

/**
 * Service that manages a JDBC pool.
 */
public interface DataSourceServiceMBean 
  extends ObjectPoolServiceMBean
{
  /**
   * get pool driver
   * @return pool driver
   */
  public String getDriver();
  
  /**
   * set the driver name
   * @param driver the driver name
   */
  public void setDriver(String driver);

  /** URL for the database
   @return the URL for the database
   */
  public String getURL();
  /** set the URL for the database
   @param URL the URL for the database
   */
  public void setURL(String URL);

  /** return the user name (if any)
   @return the user name (if any)
   */
  public String getUserName();
  /** set the user name (if any)
   @param username the user name (if any)
   */
  public void setUserName(String username);

  /** return the password (if any)
   @return the password (if any)
   */
  public String getPassword();
  /** set the password (if any)
   @param password the password (if any)
   */
  public void setPassword(String password);
  
  /**
   * return the name of the pool
   *@return the name of the pool
   */
  public String getDbname();
  /**
   * set the name of the pool
   * @param n the name of the pool
   */
  public void setDbname(String n);

  /**
   * return the JNDI name of the pool
   *@return the JNDI name of the pool
   */
  public String getJNDIName();
  /**
   * set the JNDI name of the pool
   * @param n the JNDI name of the pool
   */
  public void setJNDIName(String n);

  /**
   * return the pool description
   *@return the pool description
   */
  public String getDescription();
  /**
   * set the pool description
   * @param desc the pool description
   */
  public void setDescription(String desc);

  /** use vendor result set types
   *@return whether JDBC type conversions are performed
   */
  public boolean isNativeResults();
  /** use vendor result set types
      @param b whether JDBC type conversions are performed
      */
  public void setNativeResults(boolean b);

  /** Initial number of DB connections to make
      @return number of DB connections to make
      */
  public int getInitialConnections();
  /** Initial number of DB connections to make
   *@param n number of DB connections to make
      */
  public void setInitialConnections(int n);

  /** Amount of time to wait for a connection before timing out
      @return amount of time to wait for a connection before timing out
      */
  public int getConnectionTimeout();
  /** Amount of time to wait for a connection before timing out
      @param n Amount of time to wait for a connection before timing out
      */
  public void setConnectionTimeout(int n);

  /**
  This SQL is executed when the pool is created.
  @return This SQL is executed when the pool is created.
    */
  public String getInitialPoolSQL();
  /**
   * Sets the SQL that runs when the pool is created.
   */
  public void setInitialPoolSQL(String sql);

  /**
  This SQL is executed when a db connection is first created.
  @return This SQL is executed when a db connection is first created.
    */
  public String getInitialConnectionSQL();
  /**
   * Sets the SQL that runs when a connection is first created.
   */
  public void setInitialConnectionSQL(String sql);
  
  // Set to true to remove connections when they throw exceptions
  public boolean isRemoveOnExceptions();
  /**
   * Sets whether a connection is dropped from the pool after it throws.
   */
  public void setRemoveOnExceptions(boolean b);
  

  /**
  Determines if JRun pools Statements.
  @return whether JRun pools Statements
  */
	public boolean getPoolStatements();
	/**
	 * Sets whether Statements are pooled.
	 */
	public void setPoolStatements(boolean b);
  
  /**
   * Returns the transaction timeout for all transactioning connections
   * @return int
   */
  public int getTransactionTimeout();
  /**
   * Sets the transaction timeout for all transactioning connections
   * @param n Transaction timeout
   */
  public void setTransactionTimeout(int n);
  /**
   * Returns the distributed transaction security domain
   * @return String
   */
  public String getTransactionDomain();
  /**
   * Sets the distributed transaction security domain
   * @param txdomain String
   */
  public void setTransactionDomain(String txdomain);
  /**
   * Get the isolation level database connections will use
   * @return the isolation level
   */
  public String getIsolationLevel();
  /**
   * Set the isolation level to apply to all database connections
   * @param s the isolation level
   */
  public void setIsolationLevel(String s);

	//caching
  /**
   * Return whether the DB pool caches connections
   * @return whether the DB pool caches connections
   */
  public boolean isCacheEnabled();
  /**
   * Sets whether the pool caches connections.
   */
  public void setCacheEnabled(boolean b);
  /**
   * Get the size of the connection cache
   * @return the size of the connection cache
   */
  public int getCacheSize();
  /**
   * Set the size of the connection cache
   * @param n the size of the connection cache
   */
  public void setCacheSize(int n);
  /**
   * Get the number of seconds a connection will remain in the cache
   * before being refreshed
   * @return the number of seconds
   */
  public int getCacheRefreshInterval();
  /**
   * Set the number of seconds a connection will remain in the cache
   * before being refreshed
   * @param seconds the number of seconds
   */
  public void setCacheRefreshInterval(int seconds);
  
	//get pool stats
  /**
   * Get number of available connections
   * @return number of available connections
   */
  public int getAvailableConnections();
  /**
   * Get number of unavailable connections
   * @return number of unavailable connections
   */
  public int getUnavailableConnections();
  /**
   * Get total number of connections
   * @return total number of Connections
   */
  public int getTotalConnections();
  
  /**
  * Return whether the DB pool is encrypted
  * @return whether the DB pool is encrypted
  */
  public boolean isEncrypted();
  /**
   * Set whether the DB pool is encrypted
   * @param encrypted whether the DB pool is encrypted
   */
  public void setEncrypted(boolean encrypted);
  
  /**
   * Return the DB pool encryption class
   * @return the DB pool encryption class
   */
  public String getEncryptionClass();
  /**
   * Set the DB pool encryption class
   * @param encClass the DB pool encryption class
   */
  public void setEncryptionClass(String encClass);
  
  /*
   * writes the pool as XML
   */
  public void persistXML() throws RemoteException;

}
