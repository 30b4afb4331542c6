package solberel.persistence.greylock;

import java.sql.Connection;

import javax.sql.DataSource;

/**
* Dynamic/generic database schema utilities.
*/
public interface DBSchema {
  /**
  * Creates the necessary tables for the database schema.
  *
  * @param ds  DataSource
  */
  public void createDefaultTables(DataSource ds) throws Exception;

  /**
  * Creates the necessary tables for the database schema using the given
  * Database Connection
  *
  * @param con Database connection to be used for creating the database schema
  */
  public void createDefaultTables(Connection con) throws Exception;

  /**
  * Drops all of the CFODB related objects.
  *
  * @param con Database Connection
  */
  public void dropAll(Connection con) throws Exception;

  /**
  * Cleans the necessary tables for the database schema.
  *
  * @param con Database connection to be used for cleaning the database schema
  */
  public void cleanDefaultTables(Connection con) throws Exception;

  /**
  * Does this schema exist?
  *
  * @param con Database connection to be used for checking of schema exists
  */
  public boolean exists(Connection con) throws Exception;

  /**
  * Deletes a column on the CFODB table
  *
  * @param cfodbName Name of the CFODBStore table
  * @param columnName Name of the property to delete
  * @param con Database Connection
  */
  public void deleteColumn(String cfodbName,String columnName,Connection con) throws Exception;

  /**
  * Adds a column on a table
  *
  * @param tableName Name of the Table to add the column to
  * @param columnName Column name to be added
  * @param type Column type
  * @param con Database Connection
  */
  public void addColumn(String tableName,String columnName,String type,Connection con) throws Exception;
  /**
  * Drops a type table
  */
  public void dropTable(String typeName,Connection con) throws Exception;
  /**
   * Each get...SQL method below takes the same arguments as its executing counterpart and returns
   * statement text.
   */
  public void dropView(String viewName,Connection con) throws Exception;
  /**
   * columns is typed Object, so each implementation decides which column forms it accepts.
   */
  public void createIndex(String cfodbName,String typeName,Object columns,Connection con) throws Exception;
  public void dropIndex(String cfodbName,String typeName,Object columns,Connection con) throws Exception;
  public String getCreateIndexSQL(String cfodbName,String typeName,Object columns);
  public String getDropIndexSQL(String cfodbName,String typeName,Object columns);
  public String getDropTableSQL(String cfodbName);
  public String getCreateJRunJoinSQL(String cfodbName);
  public String getDropViewSQL(String cfodbName);
  public String getDeleteColumnSQL(String cfodbName,String columnName);
  public String getAddColumnSQL(String tableName,String columnName,String type);
}
