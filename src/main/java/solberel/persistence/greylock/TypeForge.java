/*
 * Maintains the database schema behind user-defined types: a row in jrun_types (typeID, name,
 * parent) for each type, a row in jrun_props for each property, a table of columns, a join table
 * for each arrayed UDT property, an index for each searchable property, and a view rebuilt from
 * metadata. Most SQL is queued on a DBInvoker with append, sent with execute(con), then emptied
 * with clear, while type rows and id lookups run at once through prepared statements on the same
 * connection. Creation inserts the type row before the property rows, because a UDT property looks
 * up its target's typeID by name. Updates drop and rebuild views down the parent/child tree, and
 * deletion refuses types that are still referenced or that still have child types. Every schema
 * change evicts the type's cached instance forge from the factory.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import solberel.util.StringUtils;

public class TypeForge extends DBStoreManager implements TypePersistence, Const {
  /**
   * Supplies column metadata and view SQL, the id sequencer, and the instance-forge and
   * object-persistence caches that this class evicts after it changes a type.
   */
  private DBForgeFactory forgeFactory;

  public TypeForge(DBForgeFactory forgeFactory,
                   DataSource ds) throws Exception {
    super(ds);
    this.forgeFactory = forgeFactory;
  }

  public void updateType(DBTypeUpdate update, Connection con)
    throws NoSuchTypeException, Exception {
    
    DBInvoker dbi         = getDBInvoker();
    DBSchema schema      = getDBSchema();
    
    
    DBTypeDef def         = update.getDBTypeDef();
    DBTypeDef oldDef         = update.getOldDBTypeDef();
    Name      oldNa       = new Name(update.getOldName());
    Name      newNa       = def.getNameObject();
    
    
    // getTypeID throws NoSuchTypeException when no row matches, so the zero check below only
    // catches a row whose stored typeID is 0.
    int  typeID           = getTypeID(oldNa.getTypeName(), 
                                      con);

    if (typeID == 0) 
      throw new NoSuchTypeException(oldNa.getTypeName());

    // Boxed typeID, passed to dropIndex as the index-name suffix.
    Integer idxMod        = new Integer(typeID);

    // Both definitions take the stored id, because a rename keeps the type's typeID.
    def.setTypeID(typeID);
    oldDef.setTypeID(typeID);
    forgeFactory.getMetaData(oldNa.getTypeName(), con);
    // The old view goes before any column changes; recreateView builds the new one from the
    // updated metadata at the end.
    schema.dropView(oldNa.getQuotedViewName(), con);
    CFODBMetaData metaData 
      = forgeFactory.getMetaData(newNa.getTypeName(), con);
    
    // Column metadata comes from the new name, so removed properties are resolved against
    // metaData.
    Iterator deletedProps = update.getRemovedPropertyNames();
    CFODBColumnMetaData cmd = null;

    while (deletedProps.hasNext()) {      
      String propName      = (String)deletedProps.next();
      cmd = metaData.getColumnMetaData(propName);

      // An indexed property has its index dropped first. Its column and its jrun_props row are
      // then removed on the plain-column branch.
      if (cmd.isIndexed()) {
        schema.dropIndex(newNa.getQuotedTableName(), 
                         StringUtils.surroundWithQuotes(propName), 
                         idxMod, con);
      }
      // An arrayed property has no column in the type table, only its own join table. For example,
      // type Order with property lines drops table _Order_lines.
      if (cmd.isArray()) {
        String joinTable = getJoinTableName(newNa.getTypeName(), propName);
        dbi.append(getDBSchema().getDropTableSQL(joinTable));
        dbi.execute(con);
        dbi.clear();
      }
      else {
        // The column is dropped at once through the schema. The jrun_props row is deleted by type
        // name through a subquery, and clear empties the invoker so the next execute does not
        // resend this DELETE.
        schema.deleteColumn(StringUtils.surroundWithQuotes(propName),
                            newNa.getQuotedTableName(), 
                            con);

        dbi.append(deletePropertyRecord(propName,
                                        newNa.getTypeName()));
        dbi.execute(con);
        dbi.clear();
      }
    }
    Iterator addedProps = update.getAddedPropertyNames();
    
    
    // Added definitions are collected so that all their jrun_props rows are queued in one pass
    // after the columns exist.
    if (addedProps.hasNext()) {
      ArrayList deflist   = new ArrayList();
      while (addedProps.hasNext()) {
        String pName = (String)addedProps.next();
        DBPropertyDef property = def.getProperty(pName);      
        deflist.add(property);
        // An arrayed UDT only queues its join-table SQL on dbi, which runs at the execute below.
        // Any other property becomes a column at once, using its SQL type.
        if (property.isUDT() && property.isArray())
          addJoin(def.getName(), pName, dbi);
        else 
          schema.addColumn(StringUtils.surroundWithQuotes(pName),
                           newNa.getQuotedTableName(),
                           def.getProperty(pName).getSqlType(),
                           con);
      }
      // Queues one INSERT per added property. Any join-table SQL queued above runs in the same
      // execute.
      insertProperties(deflist.iterator(),
                       typeID,
                       dbi,
                       con);
      dbi.execute(con);
      dbi.clear();
    }
    
    // Both names are evicted, so that neither the old nor the new name returns a forge built for
    // the old column layout.
    forgeFactory.removeInstanceForge(oldDef.getName());
    forgeFactory.removeInstanceForge(def.getName());
    // drop all dependent views
    
     recreateView(def.getName(),con, dbi);
  }

  /**
   * Works depth first. Each child type (a jrun_types row whose parent is typeName) has its cached
   * object persistence removed and its view rebuilt before this type's view is dropped and
   * rebuilt. With A parent of B parent of C, the order is C, then B, then A. The result set stays
   * open during the recursion, so nested statements are open on the same connection.
   */
  private void recreateView(String typeName, Connection con, DBInvoker dbi)
    throws Exception {
    Name nm = new Name(typeName);

    // drop all dependent views
    Statement stmt = null;
    ResultSet rs = null;
    StringBuffer sql = new StringBuffer();
    
    sql.append("SELECT ");
    sql.append(StringUtils.surroundWithQuotes("name"));
    sql.append(" FROM ");
    sql.append(StringUtils.surroundWithQuotes("jrun_types"));
    sql.append(" WHERE ");
    sql.append(StringUtils.surroundWithQuotes("parent"));
    sql.append(" = ");
    sql.append("?");

    try {
      PreparedStatement ps = con.prepareStatement(sql.toString());
      stmt = ps;
      ps.setString(1, typeName);
      rs = ps.executeQuery();
      while(DBUtils.next(rs)) {
        String name = DBUtils.getString(rs, 1);
        forgeFactory.removeObjectPersistence(name);
        // recurse onto our children...
        recreateView(name, con, dbi);
      }
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }

    getDBSchema().dropView(nm.getQuotedViewName(), con);
    // createView returns SQL text, which runs through dbi. The clear leaves the caller's invoker
    // empty for its next use.
    String view = forgeFactory.getMetaData(typeName, con).createView(con);
    dbi.append(view);
    dbi.execute(con);
    dbi.clear();
  }

  /**
   * Builds a DELETE whose values are inlined literals escaped by quoteLiteral, and it finds the
   * type by name rather than by id. For example, property O'Hara becomes 'O''Hara'.
   */
  private String deletePropertyRecord(String propertyName,
                                      String type) {
    StringBuffer sb = new StringBuffer();
    sb.append(" DELETE FROM ");
    sb.append(StringUtils.surroundWithQuotes("jrun_props"));
    sb.append(" WHERE ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" = ");
    sb.append(quoteLiteral(propertyName));
    sb.append(" AND ");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" = (SELECT ");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" FROM ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" WHERE ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" = ");
    sb.append(quoteLiteral(type));
    sb.append(")");
    return sb.toString();      
  }

  /**
   * Queues an UPDATE that sets one jrun_props column for the row matching typeID and property
   * name. newValue is rendered by JDBCUtils.quoteIfString, and nothing runs until the caller
   * executes dbi.
   */
  private void updateProperty(String colName,
                              String property, 
                              int type, 
                              Object newValue, 
                              DBInvoker dbi) 
    throws Exception {
    StringBuffer sb = 
      new StringBuffer(" UPDATE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_props"));
    sb.append(" SET ");
    sb.append(StringUtils.surroundWithQuotes
              (property));
    sb.append(" = ");
    sb.append(JDBCUtils.quoteIfString(newValue));
    sb.append(" WHERE ");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" = ");
    sb.append(type);
    sb.append(" AND ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" = ");
    sb.append(quoteLiteral(colName));
    dbi.append(sb.toString());
  }
  
  /**
   * Renames the type row, then points every child type's parent at the new name. Both statements
   * bind newName first for SET and oldName second for WHERE.
   */
  private void updateTypeRecord(String oldName,
                                String newName,
                                Connection con)
    throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(" UPDATE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" SET ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" = ");
    sb.append("?");
    sb.append(" WHERE ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" = ");
    sb.append("?");
    executeWithNames(sb.toString(), newName, oldName, con);
    
    sb.setLength(0);
    sb.append(" UPDATE ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" SET ");
    sb.append(StringUtils.surroundWithQuotes("parent"));
    sb.append(" = ");
    sb.append("?");
    sb.append(" WHERE ");
    sb.append(StringUtils.surroundWithQuotes("parent"));
    sb.append(" = ");
    sb.append("?");
    
    executeWithNames(sb.toString(), newName, oldName, con);
  }

  /**
   * Binds first to the first placeholder and second to the second one, and closes the statement
   * even when the update fails.
   */
  private static void executeWithNames(String sql,
                                       String first,
                                       String second,
                                       Connection con)
    throws Exception {
    PreparedStatement stmt = con.prepareStatement(sql);
    try {
      stmt.setString(1, first);
      stmt.setString(2, second);
      stmt.executeUpdate();
    }
    finally {
      DBUtils.close(stmt);
    }
  }


  /**
   * Returns the typeID of the first row with that name. When no row matches, it throws instead of
   * returning.
   */
  protected static int getTypeID(String name, Connection con) 
    throws Exception, NoSuchTypeException {
    ResultSet  rs   = null;
    Statement stmt  = null;
    StringBuffer sb = new StringBuffer();
    sb.append("SELECT ");
    sb.append(StringUtils.surroundWithQuotes("typeID"));
    sb.append(" FROM ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" WHERE ");
    sb.append(StringUtils.surroundWithQuotes("name"));
    sb.append(" = ");
    sb.append("?");
    
    
    try {
      PreparedStatement ps = con.prepareStatement(sb.toString());
      stmt           = ps;
      ps.setString(1, name);
      rs             = ps.executeQuery();    
      
      if (DBUtils.next(rs)) {
        return DBUtils.getInt(rs, 1);    
      }
    }
    finally {
      DBUtils.close(stmt);
      DBUtils.close(rs);
    }
    
    throw new NoSuchTypeException(name);
  }

  public Collection listTypes(Connection con) throws Exception {
    return getTypeNames(con);
  }
    
  /**
   * Returns every type name in the order the database yields them. It returns an empty list, never
   * null, when the table has no rows.
   */
  public static Collection getTypeNames(Connection con) 
    throws Exception {
    ArrayList list = new ArrayList();
    String sql 
      = "SELECT " 
      + StringUtils.surroundWithQuotes("name") 
      + " FROM " 
      + StringUtils.surroundWithQuotes("jrun_types");


    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = DBUtils.getStatement(con);
      rs = DBUtils.executeQuery(sql,
                                stmt);
      while (DBUtils.next(rs)) {
        list.add(DBUtils.getString(rs, 1));
      }
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }
    
    return list;
  }
  
  public DBTypeDef getType(String name, Connection con) 
    throws Exception, NoSuchTypeException {
    return getDBTypeDef(name, con);
  }

  /**
   * Constructs a <code>DBTypeDef</code> from the database metadata.
   *
   * @param name type name to be used
   */
  public DBTypeDef getDBTypeDef(String name, Connection con) 
    throws Exception {

    return getDBTypeDef(name, 
                        new DBTypeDef(name),
                        con);      
  }
    

  /**
   * Fills td from the factory's metadata. Each column becomes a property keyed by column name; a
   * reference column gets a DBTypeDef named after its foreign-key table, and any other column gets
   * its JDBC type. The typeID is left unset.
   */
  private DBTypeDef getDBTypeDef(String typeName, 
                                 DBTypeDef td,
                                 Connection con) 
    throws Exception, NoSuchTypeException {
    
    DBPropertyDef         prop         = null;
    DBTypeDef             propTypeDef  = null;
    CFODBMetaData         typeMetaData = forgeFactory.getMetaData(typeName,
                                                                  con); 
    // set parent name
    String parentName = typeMetaData.getParentName();
    td.setParentName(parentName);
    
    Iterator cols = typeMetaData.getColumnsMetaData().values().iterator();
    while (cols.hasNext()) {
      prop = new DBPropertyDef();
      CFODBColumnMetaData colData = (CFODBColumnMetaData)cols.next();
      prop.setName(colData.getColumnName());
      prop.setArray(colData.isArray());
      int refType = colData.getRefType();
      if (refType == DBPropertyDef.REF_TYPE_REFERENCE) {
        prop.setRefType(refType);
        String name = colData.getForeignKeyTable(); 
        propTypeDef = new DBTypeDef(name);      
        prop.setDBTypeDef(propTypeDef);
        prop.setRefType(refType);
      }
      else {        
        prop.setJdbcType(colData.getJdbcDataType());
      }
      td.setProperty(colData.getColumnName(), prop);  
    }
    
    return td;
  }

  /**
   * The dependency checks in the private deleteType throw before anything is queued, so a type
   * that is still in use causes no SQL to run. Otherwise all queued deletes run in a single
   * execute.
   */
  public void deleteType(String typeName, 
                         Connection con) throws Exception {
    removeTypeFromInstanceForge(typeName);
    DBInvoker dbi   = DBInvokerFactory.getInvoker(getDBVendor());
    DBTypeDef tDef  = getDBTypeDef(typeName, con);
    deleteType(tDef, con, dbi, true);
    dbi.execute(con);
  }

  /**
   * Looks only one level down, at direct children. It returns null rather than an empty collection
   * when no row matches. Rows with a null name are counted but not added, so if those are the only
   * children the result is an empty Vector, not null.
   */
  public static Collection getDescendants(String typeName, Connection con) 
    throws Exception {
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT ");
    sql.append(StringUtils.surroundWithQuotes("name"));
    sql.append(" FROM ");
    sql.append(StringUtils.surroundWithQuotes("jrun_types"));
    sql.append(" WHERE ");
    sql.append(StringUtils.surroundWithQuotes("parent"));
    sql.append(" = ");
    sql.append("?");
    
    Vector vec = new Vector();
    
    Statement stmt = null;
    ResultSet rs = null;
    
    try {
      PreparedStatement ps = con.prepareStatement(sql.toString());
      stmt = ps;
      ps.setString(1, typeName);
      rs = ps.executeQuery();
    
      int i = 0;
      while (DBUtils.next(rs)) {
        i++;
        String tName = DBUtils.getString(rs, 1);
        if (tName != null)
          vec.add(tName);
      }
    
      if (i > 0)
        return vec;
      
      return null;
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }
  }
  
  /**
   * Checks in this order: whether another property points at this type (a jrun_props row whose
   * propertyTypeID equals this type's typeID), then whether child types exist. Either case throws
   * TypeDependencyException before anything is queued.
   */
  private void deleteType(DBTypeDef tDef, 
                          Connection con, 
                          DBInvoker dbi,
                          boolean deleteType) 
    throws Exception {
    Name tName = new Name(tDef);
    StringBuffer sb
      = new StringBuffer(" SELECT \"propertyTypeID\" FROM ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(" , "); 
    sb.append(StringUtils.surroundWithQuotes("jrun_props"));
    sb.append(" WHERE ");
    sb.append
      (StringUtils.surroundWithQuotes("jrun_types"));
    sb.append(".\"typeID\" = ");
    sb.append(StringUtils.surroundWithQuotes("jrun_props"));
    sb.append
      (".\"propertyTypeID\" AND ");
    sb.append(StringUtils.surroundWithQuotes("jrun_types"));
    sb.append
      (".\"name\" = ");
    sb.append("?");
    sb.append(" AND ");
    sb.append(StringUtils.surroundWithQuotes("jrun_props"));
    sb.append(".\"propertyTypeID\" > 0");
    
    
    
    ResultSet rs = null;
    Statement stmt = null;
    try {
      PreparedStatement ps = con.prepareStatement(sb.toString());
      stmt = ps;
      ps.setString(1, tName.getTypeName());
      rs = ps.executeQuery();
      // A single matching row is enough to refuse the delete.
      if (DBUtils.next(rs)) 
        throw new TypeDependencyException(tName.getTypeName());
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }

    Collection col = null;
    if ((col = getDescendants(tDef.getName(), con)) != null) {
      throw new TypeDependencyException(tName.getTypeName());
    }

    sb.setLength(0);

    String parent = null;
    // Only subtypes reach this call. The instance forge receives the parent's Name and the shared
    // dbi, so whatever it queues runs in the same execute as the deletes below.
    if ((parent = tDef.getParentName()) != null) 
      forgeFactory.getInstanceForge(tDef.getName(), 
                                    con).deleteParentInstances(new Name(parent),
                                                               dbi,
                                                               con);
    
    // referenced properties currently need no extra handling here
    Map mp = tDef.getProperties();
    Iterator itr = mp.keySet().iterator();
    while (itr.hasNext()) {
      String propName = (String) itr.next();
      DBPropertyDef pDef = (DBPropertyDef) mp.get(propName);
      if (pDef.getRefType() != DBPropertyDef.REF_TYPE_PRIMITIVE && pDef.getRefType() != DBPropertyDef.REF_TYPE_EMBEDDED)
        continue;
      else {
        if (pDef.isArray()) {
        }
        else {
        }
      }          
    }

    // When deleteType is false, only the checks, the parent call and the eviction happen.
    if (deleteType) {
      InstanceForge.deleteInstances(dbi, tDef);
      sb.append("DELETE FROM ");
      sb.append(StringUtils.surroundWithQuotes("jrun_props"));
      // The jrun_props rows are found through a subquery on jrun_types by name, so this DELETE has
      // to be queued before the type row is removed at the end.
      sb.append(" WHERE \"typeID\" IN (SELECT ");
      sb.append(StringUtils.surroundWithQuotes("jrun_types")+
                "."+StringUtils.surroundWithQuotes("typeID"));
      sb.append(" FROM ");
      sb.append(StringUtils.surroundWithQuotes("jrun_types"));
      sb.append(" WHERE \"name\" = ");
      sb.append(quoteLiteral(tName.getTypeName()));
      sb.append(" ) ");
      dbi.append(sb.toString());
      dbi.append(getDBSchema().getDropViewSQL(tName.getQuotedViewName()));
      dbi.append(getDBSchema().getDropTableSQL(tName.getQuotedTableName()));
      // The type row goes last, after the view and the table that depend on the type.
      dbi.append
        ("DELETE FROM \"jrun_types\" WHERE \"name\" = "
         +quoteLiteral(tName.getTypeName())+"\n");
    }

    // The cached instance forge is evicted whether or not the rows were deleted.
    forgeFactory.removeInstanceForge(tName.getTypeName());
  }



  private void removeTypeFromInstanceForge(String name) {
    forgeFactory.removeInstanceForge(name);
  }

  /**
   * Doubles each single quote and wraps the result in single quotes, so it's becomes 'it''s'. A
   * null value is passed straight to surroundWithSingleQuotes.
   */
  private static String quoteLiteral(String value) {
    if (value == null)
      return StringUtils.surroundWithSingleQuotes(value);
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\'')
        sb.append('\'');
      sb.append(c);
    }
    return StringUtils.surroundWithSingleQuotes(sb.toString());
  }

  
  /**
   * Ids come from the factory's sequencer as a long, while getTypeID reads them back as an int.
   */
  private long getNextID() throws Exception {
    return forgeFactory.getSequencer().getNext();
  }
  
  /**
   * Binds id, name and parent in the column order of getInsertTypeSql. Any failure is rethrown as
   * DBException.
   */
  private void setInsertTypeSql(PreparedStatement stmt,
                                DBTypeDef tDef,
                                long id) 
    throws Exception {
        
    try {
      stmt.setLong(1, id);
      stmt.setString(2, tDef.getName());
      stmt.setString(3, tDef.getParentName());
    }
    catch (Exception e) {
      throw new DBException(e);
    }
  } 

  /**
   * Adds three placeholders to match the three columns named by getInsertTypeSql. The caller owns
   * the returned statement and must close it.
   */
  private PreparedStatement prepareInsertType(Connection con)
    throws Exception {
    PreparedStatement stmt = null;    
    try {
      StringBuffer iBuf = new StringBuffer();
      iBuf.append(getInsertTypeSql());
      iBuf.append(" VALUES (?,?,?)");
      stmt = con.prepareStatement(iBuf.toString());   
      return stmt;
    }
    catch (Exception e) {
      throw new DBException(e);
    }
  } 
  
  /**
   * Runs at once instead of being queued. Later property inserts for UDT properties look up the
   * type's id by name through resolvePropertyType, so the row must already exist.
   */
  private void insertType(DBTypeDef tDef,
                          Connection con) throws Exception {
    // jrun_types
    PreparedStatement stmt = prepareInsertType(con);
    try {
      setInsertTypeSql(stmt, tDef, tDef.getTypeID());
      // A root type's parent is rebound as an SQL NULL of type VARCHAR.
      if (tDef.getParentName() == null)
        stmt.setNull(3, java.sql.Types.VARCHAR);
      stmt.executeUpdate();
    }
    finally {
      DBUtils.close(stmt);
    }
    
  }


  /**
   * Returns 1 for true and 0 for false. A null argument throws NullPointerException on unboxing.
   */
  public static int getBooleanAsInt(Boolean bool) {
    if (bool.booleanValue())
      return 1;
    return 0;      
  }

  /**
   * Returns the typeID of the named type, or throws NoSuchTypeException when no row has that name.
   * Any type a UDT property refers to must therefore be inserted first.
   */
  private int resolvePropertyType(String type, Connection con)
    throws Exception {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "SELECT "
      + StringUtils.surroundWithQuotes("typeID")
      + " FROM "
      + StringUtils.surroundWithQuotes("jrun_types")
      + " WHERE "
      + StringUtils.surroundWithQuotes("name")
      + " = "
      + "?";

    try {
      PreparedStatement ps = con.prepareStatement(sql);
      stmt = ps;
      ps.setString(1, type);
      rs = ps.executeQuery();
      if (DBUtils.next(rs) == false)
        throw new NoSuchTypeException(type);
      
      return DBUtils.getInt(rs, 1);        
    }
    finally {
      DBUtils.close(rs);
      DBUtils.close(stmt);
    }
  }
  

  
  private void insertProperties(DBTypeDef t, 
                                DBInvoker dbi,
                                Connection con)
    throws Exception {
    insertProperties(t.getProperties().values().iterator(),
                     t.getTypeID(),
                     dbi,
                     con);
  }
  
  /**
   * Appends one separate INSERT per property to dbi. The values go in this order: typeID, ref type
   * (stored in relationID), escaped name, arrayed flag, searchable flag, and propertyTypeID. For a
   * non-array, searchable, non-UDT property title with JDBC type 12 in type 7, this gives VALUES (
   * 7 , R , 'title' , 0 , 1 , 12) where R is its ref type.
   */
  private void insertProperties(Iterator props,
                                long typeID,
                                DBInvoker dbi,
                                Connection con)
    throws Exception {
    StringBuffer sb = new StringBuffer();
    DBPropertyDef prop = null; 
    
    while(props.hasNext()) {
      prop = (DBPropertyDef)props.next();
      sb.append(getInsertPropertiesSql());
      sb.append(" VALUES ( ");
      sb.append(typeID);
      sb.append(" , ");
      sb.append(prop.getRefType());
      sb.append(" , ");
      sb.append(quoteLiteral(prop.getName()));
      sb.append(" , ");
      sb.append(getBooleanAsInt(new Boolean(prop.isArray())));
      sb.append(" , ");
      sb.append(getBooleanAsInt(new Boolean(prop.isSearchable())));
      sb.append(" , ");
      // A UDT property stores the referenced type's typeID, which is queried now. Any other
      // property stores its JDBC type code.
      if (prop.isUDT()) {
        sb.append(resolvePropertyType(prop.getType(),
                                      con));
      }
      else {
        sb.append(prop.getJdbcType());
      }
      sb.append(")");
      dbi.append(sb.toString());      
      // Reset so that each appended statement holds exactly one INSERT.
      sb.setLength(0);
    }
  }
  /**
   * The new id is set before createTable, so it also serves as the index-name suffix. The type row
   * is written at once, while the table, property rows and joins go out in one batch. The view SQL
   * is fetched only after that batch has run, once the table and property rows exist.
   */
  public void createType(DBTypeDef def,
                         Connection con) 
    throws Exception {
    long id = getNextID();
    def.setTypeID(id);
    DBInvoker dbi = DBInvokerFactory.getInvoker(getDBVendor());
    removeTypeFromInstanceForge(def.getName());
    createTable(def, dbi);
    insertType(def, con);
    insertProperties(def, dbi, con);
    createJoins(def, dbi);
    dbi.execute(con);
    dbi.clear();
    String view = forgeFactory.getMetaData(def.getName(), con).createView(con);
    dbi.append(view); 
    dbi.execute(con);
  }
  
  /**
   * All type rows are inserted first so that properties that refer to another type in the same
   * collection can resolve its id. Joins are created together with the tables.
   */
  public void createTypes(Collection types, Connection con) 
    throws Exception {
    Iterator itr = types.iterator();
    while (itr.hasNext()) {
      DBTypeDef  def  = (DBTypeDef)itr.next();
      long id = getNextID();
      def.setTypeID(id); 
      removeTypeFromInstanceForge(def.getName());
      insertType(def, con);
    }

    // Every type row now exists, so UDT properties can resolve types defined anywhere in the
    // collection. The tables, property rows and joins of all types are queued on a single invoker.
    itr = types.iterator();
    DBInvoker dbi = DBInvokerFactory.getInvoker(getDBVendor());
    while (itr.hasNext()) {
      DBTypeDef def = (DBTypeDef)itr.next();
      createTable(def, dbi);          
      insertProperties(def, dbi, con);
      createJoins(def, dbi);
    }
    dbi.execute(con);
    // Cleared so that the view batch below does not resend the table SQL.
    dbi.clear();
    itr = types.iterator();
    while (itr.hasNext()) {
      DBTypeDef def = (DBTypeDef)itr.next();
      String view = forgeFactory.getMetaData(def.getName(), con).createView(con);
      dbi.append(view); 
    }
    dbi.execute(con);
  }
  
  /**
   * Reference and embedded properties map to Integer. Every other property uses the class reported
   * by the property itself.
   */
  private Class getTypeClass(DBPropertyDef prop) {
    
    if (prop.getRefType() == DBPropertyDef.REF_TYPE_REFERENCE || prop.getRefType() == DBPropertyDef.REF_TYPE_EMBEDDED) {
      return Integer.class;
    }
    else 
      return prop.getTypeClass();
  }

  /**
   * Returns "NULL" only when the type mapping supports null constraints; otherwise it returns an
   * empty string, and the column definition carries no nullability.
   */
  private String getNullableAsString(DBPropertyDef def) {
    if (getTypeMappingMetaData().supportsNullConstraints())
      return "NULL";
    return "";
  }

  /**
   * Arrayed UDT properties are skipped because they live in join tables; createJoins covers them.
   * Each column ends with " , ". When the type needs an internal id, a "<table>$JRunID" Integer
   * NOT NULL column absorbs the last separator.
   */
  private void createTable(DBTypeDef tDef,
                           DBInvoker dbi) throws Exception {
    HashMap indexProps = new HashMap();
    Name nm = new Name(tDef);
    String objName = nm.getTableName();
    Iterator props = tDef.getProperties().keySet().iterator();
    StringBuffer sb = new StringBuffer();
    sb.append
      ("CREATE TABLE "+quoteIdentifier(objName)+" ( ");
    DBPropertyDef property = null;
    
    
    while (props.hasNext()) {
      String name = (String)props.next();
      property    = tDef.getProperty(name);
      if (property.isUDT() && property.isArray())
        continue;
      if (property.isSearchable()) 
        indexProps.put(name, property);
        
      sb.append(quoteIdentifier(name));
      sb.append(" ");
      sb.append(property.getSqlType());
      sb.append(" ");
      sb.append(getNullableAsString(property));
      sb.append(" , " );
      
    }
    String pkey = null;
    if (tDef.requiresInternalID()) {
      sb.append("\"");
      sb.append(objName);        
      sb.append("$JRunID");
      sb.append("\" ");
      sb.append(getTypeMappingMetaData().getSQLTypeForJavaType(java.lang.Integer.class));   
      sb.append(" NOT NULL");
    }
    else {
      // drop the trailing column separator
      sb.deleteCharAt(sb.length() - 2);
    }
    sb.append(") ");

    dbi.append(sb.toString());
    props = indexProps.keySet().iterator();
    // Index SQL is appended after CREATE TABLE, so it runs after the table exists within the same
    // execute. The typeID is the name suffix.
    createIndices(objName, props, new Long(tDef.getTypeID()), dbi);
  }

  /**
   * Queues one CREATE INDEX per property name, using the given suffix.
   */
  protected void createIndices(String typeName,
                               Iterator props,
                               Long idSuffix,
                               DBInvoker dbi) throws Exception {
    while (props.hasNext()) {
      String propName = (String)props.next();
      getIndexSql(typeName, propName, idSuffix, dbi);
    }
  }

  /**
   * Queues one join table for each arrayed UDT property, which is the same set createTable leaves
   * out.
   */
  protected void createJoins(DBTypeDef typeDef, DBInvoker dbi) throws Exception {
    String typeName = typeDef.getName();
    Iterator props = typeDef.getProperties().keySet().iterator();
    DBPropertyDef property = null;
    while (props.hasNext()) {
      String name = (String)props.next();
      property = typeDef.getProperty(name);
      if (property.isUDT() && property.isArray()) {
        addJoin(typeName, name, dbi);
      }
    }
  }

  protected void addJoin(String typeName, 
                         String property, 
                         DBInvoker dbi) throws Exception {
    String joinTable = getJoinTableName(typeName, property);    
    dbi.append(getDBSchema().getCreateJRunJoinSQL(joinTable));
  }  

  /**
   * Plain concatenation without quoting, so type Order and property lines give _Order_lines.
   */
  public static String getJoinTableName(String typeName, String property) {
    return "_"+typeName+"_"+property;
  }

 
  /**
   * Appends the schema's create-index SQL to dbi and returns nothing.
   */
  private void getIndexSql(String typeName, 
                           String propName,
                           Long idSuffix,
                           DBInvoker dbi) throws Exception {
    String idx = getDBSchema().getCreateIndexSQL(typeName, 
                                                 propName,
                                                 idSuffix);
    dbi.append(idx);
  }

  /**
   * Lists only the columns; prepareInsertType adds the VALUES placeholders.
   */
  private String getInsertTypeSql() {
    StringBuffer insert = new StringBuffer();
    insert.append("INSERT INTO ");

    insert.append(StringUtils.surroundWithQuotes("jrun_types"));

    insert.append(" ( ");
    insert.append(StringUtils.surroundWithQuotes("typeID"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("name"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("parent"));
    insert.append(" ) ");
    return insert.toString();
  }
  
  /**
   * Lists only the columns; insertProperties supplies the values in this same order.
   */
  private String getInsertPropertiesSql() {
    StringBuffer insert = new StringBuffer();
    insert.append("INSERT INTO ");
    insert.append(StringUtils.surroundWithQuotes("jrun_props"));
    insert.append(" ( ");
    insert.append(StringUtils.surroundWithQuotes("typeID"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("relationID"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("name"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("arrayed"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("searchable"));
    insert.append(" , ");
    insert.append(StringUtils.surroundWithQuotes("propertyTypeID"));
    insert.append(" ) ");
    return insert.toString();
  }
  
  /**
   * Queues an index for every searchable property. Unlike createTable, it does not skip arrayed
   * UDT properties.
   */
  protected void createIndices(DBTypeDef def, DBInvoker dbi) throws Exception {
    Iterator itr = def.getProperties().keySet().iterator();
    Name nm = new Name(def);
    while (itr.hasNext()) {
      String key = (String)itr.next();
      DBPropertyDef pDef = def.getProperty(key);
      if (pDef.isSearchable()) 
        getIndexSql(nm.getTableName(), key, new Long(def.getTypeID()), dbi);
    }
  }  

  /**
   * Thrown by deleteType when another property refers to the type or when child types exist. It
   * carries the name of the type that could not be removed.
   */
  public static class TypeDependencyException extends DBException {
        
    private String _typeName;
    
    public TypeDependencyException(String typeName) {
      _typeName = typeName;
    }

    public TypeDependencyException(String typeName, Throwable th) {
      super(th);
      _typeName = typeName;
    }

    public String getTypeName() {
      return _typeName;
    }    
  }  
}
