package jrun.sql;

import java.sql.Connection;

import solberel.pool.Constants;

/**
 * Constants interface of values used in SQL.
 */
public interface SQLConstants extends Constants
{

	// Default values
  /**default value for remove connections on excpetion*/
	public static final boolean DEFAULT_REMOVE_ON_EXC = true;
  /**default value to determine if connections are cached*/
	public static final boolean DEFAULT_CACHE_ENABLED = false;
  /**default size of the cached connection*/
	public static final int DEFAULT_CACHE_SIZE = 5;
  /**default number of seconds to allow a connection to be cached*/
	public static final int DEFAULT_CACHE_REFRESH = 30;
  /**default distributed transaction domain*/
	public static final String DEFAULT_TX_DOMAIN = null;
  /**default isolation level*/
	public static final int DEFAULT_ISOLATION_LEVEL = Connection.TRANSACTION_READ_COMMITTED;
  /**default jndi name to bind to*/
	public static final String DEFAULT_DS_JNDI_NAME = "DefaultDataSource";
  /**number of times to retry to obtain db connection before timing out*/
	public static final int POOL_RETRY = 30;

}
