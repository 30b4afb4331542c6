package jrun.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.sql.DataSource;

import jrun.sql.pool.JDBCManager;
import jrun.sql.pool.JDBCPool;

import solberel.util.RB;

/**
*
* This class is the JDBC driver.  Creating an instance registers it with
* the DriverManager, through which users can obtain a database connection.
* The protocol that this driver responds to is "jdbc:jrun://".
* You can also just use the protocol "jdbc:jrun:" and specify the database for
* a valid Connection.  A database is only needed if multiple pools are 
* configured.  If Connection is requested with a specific database parameter,
* and that parameter is not a configured database, an SQLException is thrown.
* 
*/
public class JRunDriver
 implements Driver
{

  public static final String PROTOCOL = "jdbc:jrun:";
  /**
   * Public, mutable and never written here.
   */
  public static boolean STARTED = false;

  public JRunDriver()
  {
    registerDriver();
  }


  /**
   * Registers only if no JRunDriver instance is registered yet, so creating more instances does
   * not add duplicate entries. A registration failure becomes an unchecked RuntimeException from
   * the constructor.
   */
  private void registerDriver()
  {

    boolean registered = false;
    try {

      Enumeration myEnum = DriverManager.getDrivers();
      while (myEnum.hasMoreElements())
      {
        Driver d = (Driver)myEnum.nextElement();
        if (d instanceof JRunDriver)
          registered = true;
      }
      if (!registered)
	    {
        DriverManager.registerDriver(this);
        
	    }
    }
    catch (SQLException se) {
    throw new RuntimeException(RB.getString(JRunDriver.class, "JRunDriver.DriverLoadFailure"));
    }
  }

  public static DataSource getDataSource() throws SQLException{
    return findDataSource(null);
  }

  public static DataSource getDataSource(String dbname) throws SQLException{
    return findDataSource(dbname);
  }

  /**
   *  This method actually returns the datasource object given dbname.
   *  if dbname is null, then the default one is returned
   *  exceptions when datasource not found
   */
  public static DataSource findDataSource(String dbname) throws SQLException {
    JDBCManager manager = JDBCManager.getInstance();
    DataSource result = null;
    JDBCPool jpool = null;
    try {
      // A null dbname asks for the default pool. A missing pool shows up as a
      // NullPointerException, which is swallowed and turned into the SQLException below.
      jpool = (JDBCPool) manager.getPool(dbname); 
      result = jpool.getDataSource(); 
    }catch(NullPointerException npe) {  } //pool doesn't exist
    if(result == null)
      throw new SQLException(RB.getString(JRunDriver.class, "JRunDriver.NoSuchDataSource",  dbname));
    return result; 

  }

  /**
  *   check to see if we have this name in the repository. 
  *   This can be called by people who allow customers to enter in a database conenction name
  *   and want to ensure that it is valid before storing the name away.
  *  @param dbname - the pool name
  *  @return true- if there is a pool with this name, false otherwise. 
  */
  public static boolean nameIsValid(String dbname) {
    JDBCManager manager = JDBCManager.getInstance();
    Enumeration myEnum = manager.getAllPoolnames(); 
    String namex; 
    while(myEnum.hasMoreElements()) {
      namex = myEnum.nextElement().toString(); 
      if(dbname.equals(namex))
	return true; //yes we found it.
    }
    return false;  //dont have a pool with this name 
  }


  /**
  * Checks to see if this driver accepts the URL passed to it.
  * This is used by the getConnectionMethod of the DriverManager.
  * @throws SQLException if database error occurs.
  */
  public boolean acceptsURL(String url)
    throws SQLException{
    // Matches by prefix only, so "jdbc:jrun:anything" is accepted, and a null url throws a
    // NullPointerException.
    if (url.startsWith(PROTOCOL)) {
      return true;
    } else {
      return false;
    }
  }

  /**
  *   A Connection method used by the DriverManager. The connection 
  *   is obtained from a JDBCManager. This function is called if you obtain
  *   a connection through DriverManager.getConnection with a "jdbc:jrun:" url.
  *   @param url A valid JRun jdbc url
  *  @throws SQLException if database error occurs.
  */
  public Connection connect(String url, Properties info)
    throws SQLException{
    if (!acceptsURL(url))
      return null;

     try{

       JDBCManager manager = JDBCManager.getInstance();
             String dbname = null;
           if(url.indexOf("//") != -1) //if more than jdbc:jrun:,get the dbname
             dbname =  url.substring(url.lastIndexOf("/")+1, url.length()); 
           if (null != info && info.containsKey("dbname")) {
             dbname = info.getProperty("dbname");
           }
      if(dbname == null || dbname.equals(""))
        return manager.requestConnection();  //get default
      else
      {
        try {
          return manager.requestConnection(dbname); 
        }
        
        catch(Exception e){
            throw new SQLException(e.getMessage());
        }
      }
    
    }
     catch(Exception pe) {
       throw new SQLException(pe.getMessage());
     }
  }

  /**
  *   A Connection method used by the static JRunDriver.connect method. 
  *   This is a static method that attempts to
  *  establish connections through the jrun driver.
  *   @param url A valid JRun jdbc url
  *   
  */
  public static Connection connect(String url)
    throws SQLException{
    JDBCManager manager = JDBCManager.getInstance();
       String dbname = null;
       if(url.indexOf("//") != -1) //if more than jdbc:jrun:, get the dbname
           dbname =  url.substring(url.lastIndexOf("/")+1, url.length()); 

      if(dbname == null || dbname.equals(""))
        return manager.requestConnection();  //get default
      else
      {
        try {
          return manager.requestConnection(dbname); 
        }
        catch(Exception e){
            throw new SQLException(e.getMessage());
        }
      }
  }

  /**
  *   Returns the major version for this driver.
  *  @returns a major version number.
  */
  public int getMajorVersion(){
    // -1 in both version getters means the driver reports no version.
    return -1; 
  }


  /**
  *   Returns the minor version for this driver.
  *  @returns a minor version number.
  */
  public int getMinorVersion() {
    return -1;
  }

  /**
  *   This function is not currently implemented and returns null.
  *  @throws SQLException if database access error occurs.
  */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return null; 
  }

  /**
  *  TRUE if this driver is qualified to be a JDBC complient
  *   implementation.  This driver simply returns false.
  */
  public boolean jdbcCompliant() {
    return false;
  } 

  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException();
  }


}
