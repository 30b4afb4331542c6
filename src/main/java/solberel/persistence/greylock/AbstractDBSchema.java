package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import solberel.persistence.JRunDBMetaData;
import solberel.persistence.TypeMappingMetaData;
import solberel.persistence.TypeMappingsMetaData;
import solberel.util.StringUtils;
import solberel.util.Trace;

/**
 * Base implementation of the DBSchema interface.
 * Most implementation methods are shared with this
 * AbstractDBSchema implementation.  Methods that are vendor specific
 * should be overridden by the extending class.
 */
public abstract class AbstractDBSchema extends BaseDB
  implements DBSchema, Const {

  protected String vendor = null;
  protected String schema = null;
  protected TypeMappingMetaData mappings;

  public AbstractDBSchema(String vendor) {
    this.vendor = vendor;
    // The vendor name selects both the type mapping used for every generated column type and,
    // later, the DBInvoker that batches statements; a vendor with no mapping leaves mappings
    // unusable for the SQL builders below.
    JRunDBMetaData jrunDBMetaData = DBStoreManager.getDBStoreMetaData();
    TypeMappingsMetaData typeMappingsMetaData = jrunDBMetaData.getTypeMappingsMetaData();
    mappings = typeMappingsMetaData.getTypeMappingByODBName(vendor);
  } 
  /**
   * Test if all four default tables exist.
   * @param con A valid connection.
   */
  public boolean exists(Connection con) throws Exception {
    // Four is the count of distinct default table names matched in getDefaultTables; a partial
    // install with three tables reports false, and a name returned twice by the driver can push
    // the count past four and also report false.
    if (getDefaultTables(con).size() == 4) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * create the default JRun schema tables.
   * @param ds An instance of DataSource.
   */
  public void createDefaultTables(DataSource ds) throws Exception {
    Connection con = null;
    try {
      con = ds.getConnection();
      createDefaultTables(con);
    } finally {
      DBUtils.close(con);
    }
  }

  /**
   * create the default JRun schema tables.
   * @param con A valid connection.
   * 
   */
  public void createDefaultTables(Connection con) throws Exception {
    // Dropping first lets this run over an existing install; user tables and views are dropped
    // before the default tables because they are found by reading jrun_types.
    dropAll(con);    
    // dropAll already called findSchema; calling again keeps schema set even if dropAll is
    // overridden.
    findSchema(con);
    DBInvoker inv = DBInvokerFactory.getInvoker(vendor);    
    Iterator iter = getDefaultTablesSql().iterator();
    while (iter.hasNext()) {
      inv.append((String)iter.next());
    }
    // Indexes are appended after every table so each CREATE INDEX refers to a table already
    // created earlier in the same batch.
    iter = getDefaultIndexesSql().iterator();
    while (iter.hasNext()) {
      inv.append((String)iter.next());
    }        
    inv.execute(con);
  }

  
  /**
   * drops all jRun tables in the database. Also, all user defined schema will
   * be dropped, if they exist.
   * @param con A valid connection
   */
  public void dropAll(Connection con) throws Exception {
    // The schema must be known before any metadata lookup, since getTables is filtered by it; if
    // no default table is found, schema keeps its previous value.
    findSchema(con);    
    DBInvoker inv = DBInvokerFactory.getInvoker(vendor);    
    // Views go first, then user tables, then default tables, so nothing is dropped while something
    // still depends on it and jrun_types is still readable while user objects are listed.
    dropUserDefinedObjects(con, inv);
    dropDefaultObjects(con, inv);
    inv.execute(con);
  }

  /**
   * Drops the default jRun tables.
   * @param con A valid connection
   */
  protected void dropDefaultObjects(Connection con, DBInvoker inv) throws SQLException {    
    Iterator iter = getDefaultTables(con).iterator();
    while (iter.hasNext()) {
      // Names come back as the driver reports them and are quoted so mixed-case names match
      // exactly.
      String table = StringUtils.surroundWithQuotes((String)iter.next());
      inv.append(getDropTableSQL(table));
    }
  }

  /**
   * Drops the user defined tables/views and related objects
   * @param con A valid connection
   */
  protected void dropUserDefinedObjects(Connection con, DBInvoker inv) throws SQLException {    
    // Views and tables are collected before any DROP runs, because the invoker only executes the
    // batch later in the caller.
    Iterator iter = getUserViews(con);
    while (iter.hasNext()) {
      String view = StringUtils.surroundWithQuotes((String)iter.next());
      inv.append(getDropViewSQL(view));
    }
    iter = getUserTables(con);
    while (iter.hasNext()) {
      String table = StringUtils.surroundWithQuotes((String)iter.next());
      inv.append(getDropTableSQL(table));
    }
  }

  /**
   * return a list of default tables sql declarations template dependent.
   * @return List A list of scripts
   */
  protected List getDefaultTablesSql() {
    List list = new ArrayList();    
    // The order here is the order the statements are appended and executed.
    list.add(getCreateInstancesTableSQL());
    list.add(getCreateIdGeneratorTableSQL());
    list.add(getCreateTypesTableSQL());
    list.add(getCreatePropertiesTableSQL());    
    return list;
  }

  protected List getDefaultIndexesSql() {
    List list = new ArrayList();
    list.add(getCreateInstancesIndexSQL());
    list.add(getCreateIdGeneratorIndexSQL());
    // The types table contributes two indexes, so addAll is used rather than add.
    list.addAll(getCreateTypesIndexSQL());    
    return list;
  }

  /**
   * Drops the user defined objects and removes the rows
   * in the default tables.
   * @param con A valid connection.
   */
  public void cleanDefaultTables(Connection con) throws Exception {
    DBInvoker inv = DBInvokerFactory.getInvoker(vendor);
    dropUserDefinedObjects(con, inv);
    // Every default table is emptied: the instance, property, type and id rows.
    inv.append("DELETE FROM " + StringUtils.surroundWithQuotes("jrun_insts"));
    inv.append("DELETE FROM " + StringUtils.surroundWithQuotes("jrun_props"));
    inv.append("DELETE FROM " + StringUtils.surroundWithQuotes("jrun_types"));
    inv.append("DELETE FROM " + StringUtils.surroundWithQuotes("jrun_id"));    
    inv.execute(con);
  }

  /**
   * finds all of the default tables in the database.
   * @return List of tables names.
   */
  protected List getDefaultTables(Connection con) throws SQLException {
    List tables = new ArrayList();        
    ResultSet rs = null;
    DatabaseMetaData dbmd = con.getMetaData();

    // A null schema makes the driver ignore the schema filter, so tables from every schema may
    // match when findSchema found nothing.
    rs = dbmd.getTables(null, schema, null,
                        new String[] {"TABLE"});
    while (rs.next()) {
      String table = rs.getString(3);

      // Matching ignores case because drivers may report identifiers upper- or lower-cased; the
      // name added is the driver's spelling.
      if (table.equalsIgnoreCase("jrun_insts") ||
          table.equalsIgnoreCase("jrun_id") ||
          table.equalsIgnoreCase("jrun_props") ||
          table.equalsIgnoreCase("jrun_types")) {

        tables.add(table);
      }
    }
    DBUtils.close(rs);    
    return tables;
  }


  /**
   * Utility method for finding the user defined tables related
   * to a jrun application.
   * @param con A valid connection
   * @return Iterator An iterator to the list of user defined tables.
   */
  protected Iterator getUserTables(Connection con) throws SQLException {
    List allTables = new ArrayList();
    Set tables = new HashSet();
    ResultSet rs = null;
    DatabaseMetaData dbmd = con.getMetaData();

    rs = dbmd.getTables(null, schema, null,
                        new String[] {"TABLE"});
    while (rs.next()) {
      String table = rs.getString(3);
      allTables.add(table);
    }
    DBUtils.close(rs);
    // This check is case-sensitive, unlike getDefaultTables, so jrun_types reported in another
    // case means no user tables are found.
    if (allTables.contains("jrun_types")) {
      Statement stmt = con.createStatement();

      // Each row of jrun_types names a user type whose table has the same name; only names that
      // exist as real tables are kept.
      rs = stmt.executeQuery("SELECT " + StringUtils.surroundWithQuotes("name") + " FROM " +
                             StringUtils.surroundWithQuotes("jrun_types"));
      while (rs.next()) {
        String table = rs.getString(1);

        if (allTables.contains(table)) {
          if (Trace.persistence)
            Trace.trace("DBSchema.User TABLE " + table + " present");
          tables.add(table);
          // The Set removes duplicates when one join table matches more than one type prefix.
          tables.addAll(getJoins(allTables, table));
        }
      }
      DBUtils.close(rs);
    }    
    return tables.iterator();
  }

  private List getJoins(List allTables, String type) {
    
    List joins = new ArrayList();
    // Join tables are named "_<type>_..."; for type "Order" any table starting with "_Order_" is
    // taken, so a type whose name prefixes another's can pull in the other's join tables.
    String joinPrefix = "_" + type + "_";

    Iterator iter = allTables.iterator();
    while (iter.hasNext()) {
      String table = (String)iter.next();
      if (table.startsWith(joinPrefix))
        joins.add(table);
    }
    return joins;
  }

  
  /**
   * Finds the user defined views based on the types that exist in the
   * jrun_types table.
   * @param con A valid connection
   * @return Iterator An iterator to the list of user views.
   */
  protected Iterator getUserViews(Connection con) throws SQLException {
    Set views = new HashSet();
    List allViews = new ArrayList();
    ResultSet rs = null;
    DatabaseMetaData dbmd = con.getMetaData();

    rs = dbmd.getTables(null, schema, null,
                        new String[] {"VIEW"});
    while (rs.next()) {
      String view = rs.getString(3);
      allViews.add(view);
    }
    DBUtils.close(rs);
    // Unlike getUserTables this uses the case-insensitive default table lookup, yet still compares
    // against the exact string "jrun_types".
    if (getDefaultTables(con).contains("jrun_types")) {
      Statement stmt = con.createStatement();

      rs = stmt.executeQuery("SELECT " + StringUtils.surroundWithQuotes("name") +
                             " FROM " + StringUtils.surroundWithQuotes("jrun_types"));
      while (rs.next()) {
        // Each type's view is named after the type plus "_view", for example "Order" gives
        // "Order_view".
        String view = rs.getString(1) + "_view";
        if (allViews.contains(view)) {
          if (Trace.persistence)
            Trace.trace("DBSchema.User VIEW " + view + " present");
          views.add(view);
        }
      }
      DBUtils.close(rs);
    }

    return views.iterator();
  }

  /**
   * Looks through the available schemas (and the null schema) for one
   * holding a default jRun table and remembers it.
   * @param con A valid connection
   */
  protected void findSchema(Connection con) throws SQLException {
    List schemas = new ArrayList();

    try {
      ResultSet rs = null;
      DatabaseMetaData dbmd = con.getMetaData();
      
      // Drivers without schema support may throw here; the failure is swallowed so the null-schema
      // fallback below still runs.
      rs = dbmd.getSchemas();
      while (rs.next()) {
        String schema = rs.getString(1);
        schemas.add(schema);
      }
      rs.close();
    } catch (SQLException e) {}
    // Null is tried last so a real schema holding a default table wins over the unfiltered search.
    schemas.add(null);
    Iterator iter = schemas.iterator();

    while (iter.hasNext()) {
      String schema = (String)iter.next();
      ResultSet rs = null;
      DatabaseMetaData dbmd = con.getMetaData();

      rs = dbmd.getTables(null, schema, null,
                          new String[] {"TABLE"});
      while (rs.next()) {
        String table = rs.getString(3);

        if (table.equalsIgnoreCase("jrun_insts") ||
            table.equalsIgnoreCase("jrun_id") ||
            table.equalsIgnoreCase("jrun_props") ||
            table.equalsIgnoreCase("jrun_types")) {
          this.schema = schema;
          // The first matching schema is kept and no later schema is searched.
          DBUtils.close(rs);
          return;
        }
      }
      DBUtils.close(rs);
    }
  }  

  /**
   * executes the specified DDL statement.
   * @param sql A SQL statement.
   * @param con A valid connection
   */

  protected void executeDDL(String sql, Connection con) throws SQLException {
    Statement stmt = null;
    try {
      if (Trace.persistence)
        Trace.trace("AbstractDBSchema.executeDDL: " + sql);

      // The statement is closed in finally so a failing DDL does not leak it.
      stmt = DBUtils.getStatement(con);
      DBUtils.execute(sql, stmt);
    } finally {
      DBUtils.close(stmt);
    }        
  }  

  /**
   * Deletes column from the table.
   */
  public void deleteColumn(String column,
                           String table,
                           Connection con) throws Exception {
    executeDDL(getDeleteColumnSQL(column, table), con);
  }

  /**
   * adds a column to the schema.
   */
  public void addColumn(String columnName,
                        String table,
                        String dataType,
                        Connection con) throws Exception {
    executeDDL(getAddColumnSQL(columnName, table, dataType), con);
  }

  /**
   * drops a table from the database.
   * @param tableName A valid table name.
   * @param con A valid connection.
   */
  public void dropTable(String tableName, Connection con) throws Exception {
    try {
      // Failures are ignored so dropping a table that is not there does not stop the caller;
      // dropView and dropIndex do the same.
      executeDDL(getDropTableSQL(tableName), con);
    } catch (SQLException ignore) {}
  }

  /**
   * drops a view from the database.
   * @param viewName A valid view name.
   * @param con A valid connection.
   */
  public void dropView(String viewName, Connection con) throws Exception {
    try {
      executeDDL(getDropViewSQL(viewName), con);
    } catch (SQLException ignore) {}
  }

  public void createIndex(String table, String column, Object idxName, Connection con) throws Exception {
    executeDDL(getCreateIndexSQL(table, column, idxName), con);
  }

  public void dropIndex(String table, String column, Object idxName, Connection con) throws Exception {
    try {
      executeDDL(getDropIndexSQL(table, column, idxName), con);
    } catch (SQLException ignore) {}
  }

  
  /**
   * Returns the SQL to drop jRun Tables.
   * @param tableName A valid table name.
   * @return String SQL.
   */
  public String getDropTableSQL(String tableName) {
    return "DROP TABLE " + tableName;
  }

  /**
   * Returns the SQL to drop jRun Views.
   * @param viewName A valid view name.
   * @return String SQL.
   */
  public String getDropViewSQL(String viewName) {
    return "DROP VIEW " + viewName;
  }

  /**
   * Returns the SQL to drop stored procedures.
   * Overriding classes should provide alternatives if the
   * vendor uses a different syntax.
   * @param procName The procedure to drop.
   * @return String SQL.
   */
  public String getDropProcedureSQL(String procName) {
    return "DROP PROCEDURE " + procName;
  }

  /**
   * Returns the SQL to delete a column from a table.
   * @param column A valid column name.
   * @param table the table of the specified column.
   * @return String SQL.
   */
  public String getDeleteColumnSQL(String column, String table) {
    StringBuffer sb = new StringBuffer("ALTER TABLE ");
    sb.append(table);
    sb.append(" DROP COLUMN ");
    sb.append(column);
    return sb.toString();
  }

  /**
   * Returns the SQL to add a column on the specified table.
   * @param columnName A valid column name,
   * @param table A valid table name.
   * @param dataType A valid data type.
   */
  public String getAddColumnSQL(String columnName, String table, String dataType) {
    // The leading space is kept in the statement text.
    StringBuffer sb = new StringBuffer(" ALTER TABLE ");

    sb.append(table);
    sb.append(" ADD ");
    sb.append(columnName);
    sb.append(" ");
    sb.append(dataType);
    // Some vendors reject an explicit NULL constraint, so it is added only when the mapping allows
    // it.
    if (mappings.supportsNullConstraints())
      sb.append(" NULL ");
    sb.toString();
    return sb.toString();
  }
  
  /**
   * creates the jrun_id table SQL statement.
   */
  protected String getCreateIdGeneratorTableSQL() {
    StringBuffer sb = new StringBuffer();

    sb.append("CREATE TABLE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_id"));
    sb.append(" (");
    sb.append(StringUtils.surroundWithQuotes("increment"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(")");
    return sb.toString();
  }

  /**
   * create the jrun_types table SQL statement.
   */
  protected String getCreateTypesTableSQL() {
    StringBuffer sb = new StringBuffer();
    
    sb.append("CREATE TABLE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" (");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.String"));
    sb.append(" NOT NULL ");
    sb.append(" , ");
    sb.append(StringUtils.surroundWithQuotes("parent"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.String"));
    if (mappings.supportsNullConstraints()) {
      sb.append(" NULL ");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * create the jrun_insts table SQL statement.
   */
  protected String getCreateInstancesTableSQL() {
    StringBuffer sb = new StringBuffer();

    sb.append("CREATE TABLE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
    sb.append(" (");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("instanceID"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.String"));
    sb.append(" NOT NULL ");
    sb.append(")");
    return sb.toString();
  }
  
  /**
   * make the jrun_props table SQL statement.
   */
  protected String getCreatePropertiesTableSQL() {
    StringBuffer sb = new StringBuffer();

    sb.append("CREATE TABLE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_props"));
    sb.append(" (");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("relationID"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Byte"));
    sb.append(" NOT NULL ");    
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.String"));
    if (mappings.supportsNullConstraints()) {
      sb.append(" NULL ");
    }
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("arrayed"));
    sb.append(" "); 
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Boolean"));
    sb.append(" NOT NULL ");    
    sb.append(" , ");    
    sb.append(StringUtils.surroundWithQuotes("searchable"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Boolean"));
    sb.append(" NOT NULL ");
    sb.append(" , ");
    // No space is appended between this column name and its type, unlike the other columns.
    sb.append(StringUtils.surroundWithQuotes("propertyTypeID"));
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    if (mappings.supportsNullConstraints()) {
      sb.append(" NULL ");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * create index on jrun_insts
   */
  protected String getCreateInstancesIndexSQL() {
    StringBuffer sb = new StringBuffer();

    // The unique index on instanceID and typeID makes an instance ID unique within its type.
    sb.append(" CREATE UNIQUE INDEX ");    
    sb.append(StringUtils.surroundWithQuotes("idx1_jrun_insts"));
    sb.append(" ON ");
    sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
    sb.append(" ( ");
    sb.append(StringUtils.surroundWithQuotes("instanceID"));
    sb.append(" , ");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" )");
    return sb.toString();
  }

  /**
   * create index on jrun_id
   */
  protected String getCreateIdGeneratorIndexSQL() {
    StringBuffer sb = new StringBuffer();

    // Unique on increment, so two sequencers inserting the same block end would fail rather than
    // share IDs.
    sb.append(" CREATE UNIQUE INDEX ");    
    sb.append(StringUtils.surroundWithQuotes("idx1_jrun_id"));
    sb.append(" ON ");
    sb.append(StringUtils.surroundWithQuotes("jrun_id"));
    sb.append(" ( ");
    sb.append(StringUtils.surroundWithQuotes("increment"));
    sb.append(" )");
    return sb.toString();
  }

  /**
   * create indexes on types.
   */
  protected List getCreateTypesIndexSQL() {
    StringBuffer sb = new StringBuffer();
    ArrayList ls = new ArrayList();    
    
    // index of typeID
    sb.append(" CREATE UNIQUE INDEX ");    
    sb.append(StringUtils.surroundWithQuotes("idx1_jrun_types"));
    sb.append(" ON ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" ( ");
    sb.append(StringUtils.surroundWithQuotes("typeID"));    
    sb.append(" )");
    ls.add(sb.toString());
    
    // index of name
    sb.setLength(0);
    sb.append(" CREATE UNIQUE INDEX ");    
    sb.append(StringUtils.surroundWithQuotes("idx2_jrun_types"));
    sb.append(" ON ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" ( ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" )");
    ls.add(sb.toString());
    return ls;
  }
  
  /**
   * Create table SQL statement.
   * @param tableName a valid table name.
   */
  public String getCreateJRunJoinSQL(String tableName) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("CREATE TABLE " + "" + StringUtils.surroundWithQuotes(tableName));
    sb.append(" ( ");
    sb.append(StringUtils.surroundWithQuotes("source"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(" , ");
    sb.append(StringUtils.surroundWithQuotes("sink"));
    sb.append(" ");
    sb.append(mappings.getSQLTypeForJavaType("java.lang.Integer"));
    sb.append(" NOT NULL ");
    sb.append(" ) ");
    return sb.toString();
  }

  /**
   * Returns the SQL to create indexed on user defined tables.
   */
  public String getCreateIndexSQL(String table, String column, Object idxName) {
    StringBuffer sb = new StringBuffer();

    // The index name is quoted as "idx_<idxName>_<column>", for example idxName 3 and column price
    // give "idx_3_price"; the column inside the parentheses is left unquoted.
    sb.append("\n CREATE INDEX \"idx_");
    sb.append(idxName);
    sb.append("_");
    sb.append(column);
    sb.append("\" on \"");
    sb.append(table);
    sb.append("\" ( ");
    sb.append(column);
    sb.append(" ) \n");
    return sb.toString();
  }

  public String getDropIndexSQL(String table, String column, Object idxName) {
    StringBuffer sb = new StringBuffer();

    // The name is built as table.idx_<idxName>_<column> without quotes, matching the name from
    // getCreateIndexSQL only where the database folds it the same way.
    sb.append("\n DROP INDEX ");
    sb.append(table);
    sb.append(".idx_");
    sb.append(idxName);
    sb.append("_");
    sb.append(column);
    return sb.toString();
  }  
}
