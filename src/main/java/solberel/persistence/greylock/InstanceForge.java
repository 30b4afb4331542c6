/*
 * Stores, loads, updates, queries and deletes instances of one persisted type. Each instance is a
 * row in the shared "jrun_insts" registry (type id, numeric instance id, name), plus a row in the
 * type's own table and in every ancestor type's table, all with the same numeric id. Writes are
 * built as SQL strings, appended to a DBInvoker batch and run together by execute. Work for
 * ancestor types goes to the parent type's forge from the factory, so create, load, update and
 * delete recurse up the type chain with one invoker and one id. The "JRunID" map key carries the
 * instance's InstancePK both into and out of these methods.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import solberel.util.OrderedHashMap;
import solberel.util.StringUtils;
import solberel.util.Trace;

/**
 * This class provides methods to manipulate instances.
 */
public class InstanceForge extends DBStoreManager implements ObjectPersistence{


    /**
     * Ends with "= " so the caller must append a complete SQL value, quoted if it is a name.
     */
    public static final String GET_INSTANCE_ID_SQL = "SELECT " +
        "\"instanceID\" FROM \""+
        "jrun_insts"+"\" WHERE \"name\" = ";

    /**
     * The IS NOT NULL filter skips registry rows written for ancestor levels, which createInstance
     * inserts with no name; only the most derived row carries the name.
     */
    public static final String GET_INSTANCE_NAME_SQL = "SELECT "+
        "\"name\" FROM \""+
        "jrun_insts"+

        "\" WHERE \"name\" IS NOT NULL AND \"instanceID\" = ";

    /**
     * Used with a "?" appended and bound through a PreparedStatement, so the name value is passed
     * as a parameter rather than spliced into the text.
     */
    public static final String GET_INSTANCE_NAME_BY_NAME_SQL = "SELECT "+
        "\"name\" FROM \""+
        "jrun_insts"+
        "\" WHERE \"name\" = ";

    /**
     * Left open inside the subselect; deleteInstances appends the type name and the closing
     * parenthesis.
     */
    public static final String DELETE_INSTANCES_BY_TYPE_SQL = "DELETE FROM \""+
        "jrun_insts"+
        "\" WHERE \"typeID\" = (SELECT \"typeID\" FROM \""+
        "jrun_types"+
        "\" WHERE \"name\" = ";



    /**
     * Source of forges for other types (parents, referenced types) and of the id sequencer.
     */
    private DBForgeFactory forgeFactory;
    /**
     * Wraps the type name and yields the table, view and parent names used in the SQL below.
     */
    private Name _name;
    private DBInvoker _dbInvoker;
    /**
     * Registry type id of this forge's type, resolved once at construction and written into every
     * registry row this forge inserts.
     */
    private int _typeID;
    /**
     * Builds the find-all and find-instance queries from this type's metadata.
     */
    private GetInstanceSqlBuilder _getInstsqlBuilder;
    private CFODBMetaData _cfodbMetaData;
    private DBTypeDef _typeDef;

    /** constructor */
    protected InstanceForge(DBForgeFactory doFactory,Connection con,String name,CFODBMetaData md)throws Exception ,
    NoSuchTypeException {
        // Runs first because getDBVendor in the next steps depends on the connection the base
        // class holds.
        super(con);
        this.forgeFactory = doFactory;
        // Must be set before setTypeID, which reads the type name through it.
        _name = new Name(name);
        _dbInvoker = DBInvokerFactory.getInvoker(getDBVendor());
        // Throws NoSuchTypeException when the type isn't registered, so no forge exists for an
        // unknown type.
        setTypeID(con);
        setCFODBMetaData(md);
        // Needs the metadata set on the line before, or the builder would get null.
        _getInstsqlBuilder = new GetInstanceSqlBuilder(getMetaData());
    }

    /**
     * Resolves the forge of another type through the factory; used to recurse into parent types
     * and to reach the forge of a stored instance's real type.
     */
    protected InstanceForge getInstanceForge(String typeName,Connection con)throws Exception, NoSuchTypeException {
        return forgeFactory.getInstanceForge(typeName,con);
    }

    /**
     * Gets another type's metadata by going through that type's forge.
     */
    protected CFODBMetaData getMetaData(String typeName,Connection con)throws Exception ,NoSuchTypeException {
        return forgeFactory.getInstanceForge(typeName,con).getMetaData();
    }

    private CFODBMetaData getMetaData(){
        return _cfodbMetaData;
    }

    private void setDBTypeDef(DBTypeDef typeDef){
        _typeDef = typeDef;
    }

    private DBTypeDef getDBTypeDef(){
        return _typeDef;
    }

    private void setCFODBMetaData(CFODBMetaData md){
        _cfodbMetaData = md;
    }

    private int getTypeID(){
        return _typeID;
    }

    private GetInstanceSqlBuilder getInstSqlBuilder(){
        return _getInstsqlBuilder;
    }

    private void setTypeID(Connection con)throws NoSuchTypeException,Exception{
        // Looks up the registry id for this type's name; runs once per forge.
        _typeID = TypeForge.getTypeID(getTypeName(),con);
    }

    public String getTypeName(){
        return getName().getTypeName();
    }

    private String getViewName(){
        return getName().getViewName();
    }

    private String getTableName(){
        return getName().getTableName();
    }

    private Name getName(){
        return _name;
    }


    /**
     * The id comes from the factory's sequencer and is reused for the registry row, this type's
     * row and every ancestor row, which is what ties them together.
     */
    private synchronized long getNextID() throws Exception{
        return forgeFactory.getSequencer().getNext();
    }

    /** creates a new instance*/
    public void createInstance(Map m,Connection con) throws Exception{
        // Validates the map before an id is drawn, so a rejected map uses no sequence number.
        JDBCUtils.isValidMap(m);
        DBInvoker dbInvoker = getDBInvoker();
        long instanceID = getNextID();
        // Only appends statements; nothing reaches the database until execute runs the whole batch
        // on the given connection.
        createInstance(m,dbInvoker,con,instanceID);
        dbInvoker.execute(con);
    }

    /**
     * Dispatches on the key's class: a String is matched against registry names, a Long against
     * the table's "<table>$JRunID" column. The int result, -1 when no row matches, is widened to a
     * Long. Any other key class raises InvalidPrimaryKeyTypeException.
     */
    private static Object getInstanceID(CFODBMetaData md,String colname ,Object pk,Connection con) throws Exception {
        if(pk instanceof String){
            return new Long(new Integer(getInstanceID(md,colname,(String)pk,con)).longValue());

        } else if (pk instanceof Long){
            return new Long(new Integer(getInstanceID(md,colname,((Long)pk).longValue(),con)).longValue());
        } else {
            throw new InvalidPrimaryKeyTypeException(md.getName().getTypeName(),colname,pk.getClass().getName());
        }
    }


    /**
     * Maps an instance name to its numeric registry id. The name is apostrophe-escaped and spliced
     * into a quoted literal. Returns -1 when no registry row has that name.
     */
    private static int getInstanceID(String pk,Connection con) throws Exception {
        String qpk =  "SELECT "+
            "\"instanceID\" FROM \""+
            "jrun_insts"+
            "\" WHERE \"name\" = '" + (pk == null ? null : StringUtils.escapeApostrophe(pk)) + "'";
        return getInt(qpk,con);

    }

    /**
     * Reads colname from the type's table for the row whose "<table>$JRunID" column equals pk.
     * Because pk is a long it is appended unquoted.
     */
    private static int getInstanceID(CFODBMetaData md,String colname ,long pk,Connection con) throws Exception {
        String tname = md.getName().getTableName();

        String qpk ="SELECT \"" +colname +
            "\" FROM \""+
            tname+
            "\" WHERE "+
            StringUtils.surroundWithQuotes(tname+"$JRunID")+
            " = "+pk;
        return getInt(qpk,con);
    }

    /**
     * Joins the type's table with the registry on primary key = instanceID and filters by registry
     * name. Example: pk "a'b" becomes the literal 'a''b' if escapeApostrophe doubles the quote.
     */
    private static int getInstanceID(CFODBMetaData md,String colname,String pk,Connection con) throws Exception {

        StringBuffer sb = new StringBuffer("SELECT \"");
        sb.append(colname);
        sb.append("\" FROM ");
        sb.append(md.getName().getQuotedTableName());
        sb.append(" , ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(" = '");
        sb.append(StringUtils.escapeApostrophe(pk));
        sb.append("' AND ");
        sb.append(StringUtils.surroundWithQuotes(md.getPrimKey()));
        sb.append(" = ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".");
        sb.append(StringUtils.surroundWithQuotes("instanceID"));
        return getInt(sb.toString(),con);
    }

    /**
     * Returns the int in column 1 of the first row, or -1 if the query returns no row. Callers
     * treat -1 (and anything below 1) as "not found".
     */
    private static int getInt(String sql,Connection con) throws Exception {
        Statement stmt =DBUtils.getStatement(con);
        ResultSet rs = null;

        try{
            rs = DBUtils.executeQuery(sql,stmt);
            if (DBUtils.next(rs)){
                return DBUtils.getInt(rs,1);
            }else{
                return -1;
            }

        }finally{
            DBUtils.close(stmt);
            DBUtils.close(rs);
        }
    }

    /**
     * Removes the instance name key so the parent-level insert below gets no name.
     */
    private void removeID(Map m){
        m.remove("JRunID");
    }

    /**
     * Appends three kinds of statements to dbInvoker, in this order: this level's registry row,
     * then everything the parent forge appends (its registry row and table row, recursively), then
     * this level's table row. The same instanceID is used at every level.
     */
    protected void createInstance(Map m,DBInvoker dbInvoker,Connection con,long instanceID)throws Exception {

        StringBuffer sb = new StringBuffer();
        JDBCUtils.isValidMap(m);
        // Null unless "JRunID" holds an InstancePK; the registry name column is then written
        // through quoteIfNotNull.
        String instanceName = getID(m);

        sb.append("INSERT INTO ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(" ( \"typeID\" , \"instanceID\" , \"name\" ) VALUES (");
        sb.append(getTypeID());
        sb.append(",");
        sb.append(instanceID);
        sb.append(",");
        sb.append(StringUtils.quoteIfNotNull(instanceName));
        sb.append(")");

        dbInvoker.append(sb.toString());
        String parent;
        // For a subtype, the parent forge inserts its own registry and table rows first. JRunID is
        // removed for that call, so getID there returns null and the ancestor registry rows carry
        // no name. The key is restored afterwards so the caller's map is left as it was.
        if((parent = getMetaData().getParentType()) != null){
            Object _id = m.get("JRunID");
            removeID(m);
            getInstanceForge(parent,con).createInstance(m,dbInvoker,con,instanceID);
            m.put("JRunID",_id);
        }

        // Reuses the buffer for this type's own row: the insert prefix from metadata, then the
        // instance id as the first value.
        sb.setLength(0);
        sb.append( getMetaData().getInsertSql());
        sb.append(" VALUES (");
        // Values are appended in the key order of the column metadata map, one per column,
        // skipping reference arrays. That order has to line up with the column list in
        // getInsertSql.
        Iterator itr = getMetaData().getColumnsMetaData().keySet().iterator();
        sb.append(instanceID);
        sb.append(",");
        while(itr.hasNext()){
            String column = (String)itr.next();
            CFODBColumnMetaData pDef = getMetaData().getColumnMetaData(column);
            if(Trace.persistence)
                Trace.trace("Column: "+column);

            // Foreign-key columns only contribute a value when they are plain references.
            // Reference arrays go to their join table through ArrayHandler, and any other
            // foreign-key kind is skipped.
            if(pDef.isForeignKey()){

                Object val = m.get(column);

                if(pDef.getRefType() == DBPropertyDef.REF_TYPE_REFERENCE){
                    String id = null;
                    if(pDef.isArray()){
                        ArrayHandler.setArray(getMetaData().getTypeName(),column,instanceID,(List)val,dbInvoker);
                    } else {
                        // A value the InstancePK constructor rejects leaves id null, and
                        // StringBuffer.append then writes the text "null" as the SQL value. A
                        // valid key that isn't registered becomes NULL if the column is nullable
                        // and otherwise raises NoSuchInstanceException.
                        try {
                            InstancePK eId =new InstancePK((String)val);
                            id = getRefInstanceId(con,eId,pDef);
                        } catch(InstancePK.InvalidInstancePKException e) {}
                        
                        sb.append(id);
                        sb.append(",");

                    }
                }
            }else {
                // Every non-foreign-key column must appear in the map, even with a null value. A
                // missing key raises DBPropertyNotFoundException before anything is executed.
                if(!m.containsKey(column)) {
                    throw new DBPropertyNotFoundException(getTypeName(),column);
                } else {
                    Object val = m.get(column);
                    pDef = getMetaData().getColumnMetaData(column);
                    if (pDef == null) {
                        throw new DBPropertyNotFoundException(getTypeName(),column);
                    }
                    sb.append(pDef.quoteIfString(val));
                    sb.append(",");
                }
            }
        }


        // Drops the trailing comma. There is always at least one, because the instance id and its
        // comma are appended before the loop.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") ");

        dbInvoker.append(sb.toString());
    }

    /** finds all instances of type */
    public Collection findAll(Connection con) throws Exception {
        // Returns column 1 of every row as a String, in result order. An empty result gives an
        // empty Vector.
        String sql = getInstSqlBuilder().getFindAllSql();
        Vector vec = new Vector();
        Statement stmt = DBUtils.getStatement(con);
        ResultSet rs = null;
        try{
            rs = DBUtils.executeQuery(sql,stmt);
            while(DBUtils.next(rs)){
                vec.add(DBUtils.getString(rs,1));
            }
        }finally{
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }
        return vec;
    }

    /**
     * Turns a numeric registry id back into the instance name, passed through InstancePK.getPk.
     * Returns null when no registry row with a non-null name has that id.
     */
    private String getInstanceName(Connection con,int instanceID,CFODBColumnMetaData ptd) throws Exception {

        Statement stmt = DBUtils.getStatement(con);
        ResultSet rs = null;

        String name = null;
        try{
            rs = DBUtils.executeQuery(GET_INSTANCE_NAME_SQL +String.valueOf(instanceID),stmt);
            if(DBUtils.next(rs)){
                name = DBUtils.getString(rs,1);
            }
        }finally{
            DBUtils.close(rs);
            DBUtils.close(stmt);
        }

        if(name == null)return null;
        InstancePK  pk =   new InstancePK(name);
        return pk.getPk();
    }


    /** finds an instance by primary key */
    public InstancePK findInstanceByPrimaryKey(InstancePK pk, Connection con) throws Exception, NoSuchInstanceException {
        // Only tests whether a registry row with this name exists. It returns the same pk object
        // on a hit and null otherwise; no NoSuchInstanceException is thrown here.
        String sql = GET_INSTANCE_NAME_BY_NAME_SQL + "?";
        PreparedStatement stmt = con.prepareStatement(sql);
        stmt.setString(1, pk.getPk());
        ResultSet rs = stmt.executeQuery();
        String ret = null;
        if(DBUtils.next(rs)){
            ret = DBUtils.getString(rs,1);
        }
        DBUtils.close(stmt);
        DBUtils.close(rs);

        if(ret != null)
            return pk;
        else 
            return null;
    }

    /**
     * Each row's first column is a registry name and becomes one InstancePK in the list, in result
     * order.
     */
    private void handleArrayedProperty(List al,ResultSet rs,CFODBColumnMetaData ptd)throws Exception {
        while(DBUtils.next(rs)){
            Object obj = DBUtils.getString(rs,1);
            ptd.getForeignKeyTable();

            InstancePK pk = new InstancePK((String)obj);
            al.add(pk);
        }
    }

    /**
     * Picks the typed DBUtils getter for the column's JDBC type code. Codes not listed fall back
     * to getObject, so for example a TIMESTAMP column yields the value from getDate.
     */
    private Object getPrimitiveResult(int jdbcType,ResultSet rs,int colpos)throws Exception{
        Object val = null;

        switch(jdbcType){
            case BLOB :
                val = DBUtils.getBlob(rs,colpos);
                break;

            case TIMESTAMP :
                val = DBUtils.getDate(rs,colpos);
                break;

            case CHAR :
                val = DBUtils.getChar(rs,colpos);
                break;

            case VARCHAR :
                val = DBUtils.getString(rs,colpos);
                break;

            case DOUBLE :
                val = DBUtils.getDouble(rs,colpos);
                break;

            case FLOAT :
                val = DBUtils.getFloat(rs,colpos);
                break;

            case BIGINT :
                val = DBUtils.getLong(rs,colpos);
                break;

            case INTEGER :
                val = DBUtils.getInteger(rs,colpos);
                break;

            case SHORT :
                val = DBUtils.getShort(rs,colpos);
                break;

            case BIT :
                val = DBUtils.getBoolean(rs,colpos);
                break;

            case BYTE :
                val = DBUtils.getByte(rs,colpos);
                break;

            default :
                val = DBUtils.getObject(rs,colpos);
        }

        return val;

    }


    /**
     * Reads every row's column colpos into al using the getter for jdbcType. An unlisted type code
     * leaves the switch at default and is read by the trailing getObject loop.
     */
    private void extractPrimitiveResultSet(int jdbcType,ResultSet rs, int colpos, Collection al)throws Exception{

        // the cases fall through on purpose; the first matching loop reads all rows
        switch(jdbcType){
            case BYTE :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getByte(rs,colpos));
                }

            case SHORT :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getShort(rs,colpos));
                }

            case INTEGER :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getInteger(rs,colpos));
                }

            case TIMESTAMP :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getDate(rs,colpos));
                }

            case FLOAT :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getFloat(rs,colpos));
                }

            case DOUBLE :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getDouble(rs,colpos));
                }

            case BIGINT :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getLong(rs,colpos));
                }

            case BIT :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getBoolean(rs,colpos));
                }

            case VARCHAR :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getString(rs,colpos));
                }

            case CHAR :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getChar(rs,colpos));
                }

            case BLOB :
                while (DBUtils.next(rs)) {
                    al.add(DBUtils.getBlob(rs,colpos));
                }
                break;

            default :
                break;
        }

        while(DBUtils.next(rs)){
            al.add(DBUtils.getObject(rs,colpos));
        }

    }

    /**
     * Fills retMap from one instance query. Column 1 is the instance name and becomes the "JRunID"
     * InstancePK. Columns 2..n are looked up by name in the metadata of the type named tableName.
     * Unknown columns, arrays and embedded properties are skipped; references become InstancePK or
     * null, and all other columns become typed values. retMap is shared across the type chain, so
     * parent and child columns merge into one map.
     */
    private  void handleResult(Connection con,ResultSet rs, Map retMap,
            String tableName) throws Exception {


        CFODBMetaData metaData = getMetaData(tableName, con);
        
        ResultSetMetaData rsM = DBUtils.getResultSetMetaData(rs);
        int rowCount = 0;

        while(DBUtils.next(rs)) {
            rowCount++;
            //handle InstanceID
            String instID  = DBUtils.getString(rs,1);
            
            if(instID != null)
                retMap.put("JRunID",new InstancePK(instID));
            
            //handle the rest
            int j = DBUtils.getColumnCount(rsM);
            for(int i = 2 ; i <= j ; i++) {
                String col = DBUtils.getColumnName(rsM,i);

                CFODBColumnMetaData pDef =
                    metaData.getColumnMetaData(col);
                if(pDef != null && !(pDef.isArray() ||
                    pDef.getRefType() ==  DBPropertyDef.REF_TYPE_EMBEDDED)) {

                    if(pDef.getRefType() == DBPropertyDef.REF_TYPE_REFERENCE){

                        // The column holds the referenced registry id. Its name is looked up, and
                        // if the InstancePK constructor rejects it (for example, no name was
                        // found) the property is stored as null.
                        int id = DBUtils.getInt(rs,i);

                        InstancePK refKey = null;

                        try{
                            refKey = new InstancePK(getInstanceName(con, id, pDef));
                        } catch(InstancePK.InvalidInstancePKException e) {}
                        

                        retMap.put(col,refKey);

                    }else{
                       int jdbcType = pDef.getJdbcDataType();
                        retMap.put(col,getPrimitiveResult(jdbcType,rs,i));

                    }
                }
            }
        }
    }

    public Map getInstance(InstancePK pk, Connection con) throws Exception,NoSuchInstanceException {
        String name = pk.getPk();
        return getInstance(name, con);
    }

    /**
     * Queues one query per level of the type chain plus one per reference array. It runs them in
     * one batch and routes each result set to its target in queue order. Returns null when nothing
     * was put into retMap.
     */
    protected Map getInstance(String instanceName, Connection con) throws Exception,NoSuchInstanceException {
        HashMap retMap = new HashMap();
        OrderedHashMap map = new OrderedHashMap();
        Iterator resItr = null;
        DBInvoker dbi = getDBInvoker();

        // Fills map in the same order the statements are appended. Keys are a type name (mapped to
        // the shared retMap) or a column's metadata (mapped to that array's list).
        getInstanceSql(instanceName, con,dbi,map,retMap);
        Iterator itr = map.keys();
        try{
            resItr = dbi.executeQuery(con);
            int i = 0;

            // Walks the statement results and the ordered map in lockstep: statement i belongs to
            // entry i. Adding a statement to the invoker without a matching map entry, or the
            // reverse, would send results to the wrong handler.
            while(resItr.hasNext()){
                Statement stmt = (Statement)resItr.next();
                ResultSet rs = stmt.getResultSet();
                Object obj = itr.next();
                Object tempObj = map.get(i++);
                if(tempObj instanceof Map){
                    handleResult(con,rs,(Map)tempObj,(String)obj);
                }else if(tempObj instanceof List){


                    handleArrayedProperty((List)tempObj,rs,(CFODBColumnMetaData)obj);


                }else{
                    // Only Map and List targets are ever put into the ordered map, so any other
                    // entry is treated as an error.
                    throw new Exception();
                }

                DBUtils.close(rs);
                DBUtils.close(stmt);

            }
        }catch(NoSuchElementException e){
            // there's no instance
        }
        if(!retMap.isEmpty())
            return retMap;
        else
            return null;
    }


    /**
     * Uses this forge's own builder, so when called on a parent forge the query is built from the
     * parent's metadata.
     */
    protected void getInstanceSql(String instanceName,Connection con,DBInvoker dbInvoker,Map resultSet,Map retMap) throws Exception {
        String sql  = getInstSqlBuilder().getFindInstSql(instanceName);
        getInstanceSql(instanceName,con,dbInvoker,resultSet,retMap,sql);
    }

    private void getInstanceSql(String instanceName,Connection con,
            DBInvoker dbInvoker,Map resultSet,Map retMap,String sql) throws Exception,NoSuchInstanceException {

        // The map entry is added before the SQL so entry order matches statement order for
        // getInstance.
        resultSet.put(getMetaData().getTypeName(),retMap);
        dbInvoker.append(sql);
        Iterator itr = getMetaData().getColumnNames();
        while(itr.hasNext()){
            String propName = (String)itr.next();
            CFODBColumnMetaData pDef =
                getMetaData().getColumnMetaData(propName);

            // Only reference arrays need a separate query. An empty list is put in retMap up front
            // and filled by handleArrayedProperty when the result arrives.
            if(pDef.isArray() &&
                (pDef.getRefType() == DBPropertyDef.REF_TYPE_REFERENCE)){
                List list = new ArrayList();
                retMap.put(propName,list);
                CFODBColumnMetaData md =
                getMetaData().getColumnMetaData(propName);
                resultSet.put(md,list);

                String arrayTypeSQL = ArrayHandler.getArrayTypeSql(getMetaData().getTypeName(),
                    propName,instanceName);  
                dbInvoker.append(arrayTypeSQL);
            }

        }
        // Recurses through the parent forge's protected overload, which adds the parent's own
        // query and array queries with the same name, maps and invoker.
        if(getMetaData().getParentName() != null){

            getInstanceForge(getMetaData().getParentType(),con).
            getInstanceSql(instanceName,con,dbInvoker,resultSet,retMap);
        }
    }

    /** updates instance  */
    public void updateInstance(Map instance,Connection con) throws Exception{
        // The "JRunID" name is resolved to the numeric id that every level's row uses. An unknown
        // name gives -1, which getUpdateSql then uses in its WHERE clauses.
        JDBCUtils.isValidMap(instance);
        String iname = getID(instance);
        int instanceID = getInstanceID(iname,con);
        DBInvoker dbi = getDBInvoker();
        getUpdateSql(instance,dbi,con,instanceID);
        dbi.execute(con);

    }

    /**
     * Widens Long or Integer to long and throws RuntimeException for any other value, including
     * null.
     */
    private static long getLong(Object obj){
        if(obj instanceof Long)
            return ((Long)obj).longValue();
        if(obj instanceof Integer)
            return ((Integer)obj).longValue();
        throw new RuntimeException();
    }

    private static long getLong(int i){
        return new Integer(i).longValue();
    }

    /**
     * Builds a partial UPDATE for this level: only columns present in the map are set, so absent
     * keys keep their stored values. It then recurses to the parent forge with the same map, so
     * each table updates its own columns. Example: a map with a child column "title" and a parent
     * column "owner" yields one UPDATE per table.
     */
    protected void getUpdateSql(Map map,DBInvoker dbi,Connection con,int instanceID)
        throws Exception {
        Iterator itr = getMetaData().getColumnNames();
        HashMap _arrayMap = new HashMap();
        HashMap _manyMap = new HashMap();
        StringBuffer sb = new StringBuffer();
        CFODBColumnMetaData pDef = null;
        boolean multiple = false;
        while(itr.hasNext()){
            String colName = (String)itr.next();
            pDef = getMetaData().
                getColumnMetaData(colName);

            // Columns come from this type's own metadata, so a null here means the metadata is
            // inconsistent, and that is reported as a missing property.
            if(pDef == null) {
                throw new DBPropertyNotFoundException(getTypeName(),colName);
            } else {
                if(!map.containsKey(colName)) {
                    continue;
                }

                //not the first time
                if(multiple && !pDef.isArray()){
                    sb.append(" , ");
                }
            }

            Object obj = map.get(colName);
            int type = pDef.getRefType();

            switch (type) {
                case DBPropertyDef.REF_TYPE_REFERENCE:
                    // Reference arrays are rewritten through ArrayHandler on the invoker instead
                    // of in the SET list. A value that is not a List is reported as
                    // InvalidPropertyTypeException, naming the expected and actual classes.
                    if(pDef.isArray()){
                        Object o = null;
                        try{
                            o = map.get(colName);
                            List ls = (List)o;
                            ArrayHandler.setArray(getMetaData().getTypeName(),
                                colName,instanceID,ls,dbi);
                        }catch(ClassCastException e){
                            e.printStackTrace();
                            throw new InvalidPropertyTypeException(new Integer(instanceID).toString(),
                                getTypeName(),colName,java.util.List.class.getName(),
                                o.getClass().getName());
                        }
                    }else{
                        sb.append(pDef.getQuotedColumnName());
                        sb.append(" = ");
                        // A null reference clears the column. Otherwise the InstancePK is resolved
                        // to its registry id, or to NULL or NoSuchInstanceException when it isn't
                        // registered (see getRefInstanceId).
                        if(obj != null){
                            String id = getRefInstanceId(con,(InstancePK)obj,pDef);
                            sb.append(id);
                        } else {
                            sb.append("NULL");
                        }

                        multiple = true;
                    }
                    break;
                case DBPropertyDef.REF_TYPE_PRIMITIVE:
                    sb.append(pDef.getQuotedColumnName());
                    sb.append(" = ");
                    sb.append(pDef.quoteIfString(obj));
                    multiple  = true;
                    break;
                default:
            }
        }

        // No UPDATE is queued when this level has nothing to set, for example when every map key
        // belongs to a parent table.
        if(sb.length() != 0){
            StringBuffer sBuf = new StringBuffer();
            sBuf.append(" UPDATE ");
            sBuf.append(getName().getQuotedTableName());
            sBuf.append(" SET ");
            sBuf.append(sb.toString());
            sBuf.append(" WHERE ");
            sBuf.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
            sBuf.append(" = ");
            sBuf.append(instanceID);
            dbi.append(sBuf.toString());
        }
        if(getMetaData().getParentName() != null) {
            getInstanceForge(getMetaData().getParentType(),con).
                getUpdateSql(map,dbi,con,instanceID);
        }
    }
    /**
     * Returns the referenced instance's registry id as SQL text. Ids below 1, including the -1
     * that getInt gives when there is no row, become " NULL " for nullable columns and
     * NoSuchInstanceException otherwise.
     */
    private String  getRefInstanceId(Connection con,InstancePK pk, CFODBColumnMetaData pdf)
        throws Exception{

        String name = pk.getPk();
        int id = getInstanceID(name,con);
        if(id < 1){
            if(!pdf.isNullable()){
                throw new NoSuchInstanceException(name);
            }
            return " NULL ";
        }
        return Integer.toString(id);
    }

    /** finds the instances matching the query */
    public Collection findInstances(Query query, Connection con) throws Exception{
        Object[] args = new Object[0];
        return findInstances(query,args,con);
    }

    /** finds the instances matching the query and passed values */
    public Collection findInstances(Query query, Object[] args, Connection con) throws Exception{
        ArrayList results = new ArrayList();
        findInstances(query,args,results,con);
        return results;
    }

    private void findInstances(Query query, Object[] args, Collection results, 
        Connection con) throws Exception{

        // The arguments are inlined into the SQL text by setParameters rather than bound, and the
        // result runs on a plain Statement.
        String sql = setParameters(query.getSql(),args);

        if(Trace.persistence)
            Trace.trace("InstanceForge.findInstances.Method : "+query.getName()+" sql-> "+
                query.getSql());

        Statement stmt = null;
        ResultSet rs =  null;
        try {
            stmt = DBUtils.getStatement(con);
            rs = stmt.executeQuery(sql);
            // Object queries return one InstancePK per row, built from column 1. Other queries map
            // the declared return type name to a JDBC type code through DBPropertyDef._jdbcTypes
            // and read column 1 with that type's getter.
            if(query.isObject()){//returns Primary Keys
                while(DBUtils.next(rs)){
                    results.add(new InstancePK(rs.getString(1)));
                }
            }else{//return the primitive type
                int jdbcType = ((Integer)DBPropertyDef._jdbcTypes.get(query.getReturnType())).intValue();
                extractPrimitiveResultSet(jdbcType,rs,1,results);
            }

        }finally{
            DBUtils.close(rs);
            DBUtils.close(stmt);

        }
    }


    /** intelligently replaces '?' characters in SQL with parameters */
    public static String setParameters(String sql, Object[] args) throws Exception {

        StringBuffer buffer = new StringBuffer();
        int charIndex = 0;
        int paramIndex = 0;
        boolean inQuotes = false;

        // iterate over every character in SQL string
        while ( charIndex < sql.length() ) {

            char thisChar = sql.charAt(charIndex);

            // handle string literals
            if ( thisChar == '\'' ) {

                // handle nested quotes
                if ( (charIndex+1) < sql.length() &&
                        sql.charAt(charIndex+1) == '\'') {
                    buffer.append(thisChar);
                    buffer.append(sql.charAt(charIndex+1));
                    charIndex+=2;
                    continue;
                }
                else {
                    inQuotes = !inQuotes;
                    buffer.append(thisChar);
                    charIndex++;
                    continue;
                }
            }

            // handle parameters
            else if ( thisChar == '?' && ! inQuotes ) {
                buffer.append(DBPropertyDef.quoteIfString(args[paramIndex]));
                paramIndex++;
            }

            else {
                // append every character that is not a quote and not a parameter marker
                buffer.append(thisChar);
            }

            charIndex++;
        }

        return buffer.toString();
    }


    /** deletes instances using the supplied invoker */
    public static void deleteInstances(DBInvoker dbi, DBTypeDef def) throws Exception
    {
         String sql = DELETE_INSTANCES_BY_TYPE_SQL +
                    def.getName()+")";
        dbi.append(sql);

    }

    /** deletes instance */
    public void deleteInstance(InstancePK pk,Connection con) throws Exception,NoSuchInstanceException{
        // The registry is joined with the types table to find the instance's stored type, which
        // may be a subtype of this forge's type. Its numeric id is found in the same query.
        String instanceName = pk.getPk();
         /** gets a typeName and instanceID from the instanceName and typeID */
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT \"");
        sql.append("jrun_types");
        sql.append("\".\"name\", \"");
        sql.append("jrun_insts");
        sql.append("\".\"instanceID\" FROM \"");
        sql.append("jrun_insts");
        sql.append("\", \"");
        sql.append("jrun_types");
        sql.append("\" WHERE \"");
        sql.append("jrun_insts");
        sql.append("\".\"typeID\" = \"");
        sql.append("jrun_types");
        sql.append("\".\"typeID\" ");
        sql.append(" AND \"");
        sql.append("jrun_insts");
        sql.append("\".\"name\" = \'");
        sql.append(instanceName == null ? null : StringUtils.escapeApostrophe(instanceName));
        sql.append("\'");

        Statement stmt = null;
        ResultSet rs = null;
        String typeName = null;
        Long lngID = null;
        int exists = 0;
        try {
            stmt = DBUtils.getStatement(con);
            rs = DBUtils.executeQuery(sql.toString(),stmt);
            while(DBUtils.next(rs)){
                exists++;
                typeName = DBUtils.getString(rs,1);
                lngID = new Long(new Integer(DBUtils.getInt(rs,2)).longValue());
            }
        }finally{
            DBUtils.close(stmt);
            DBUtils.close(rs);
        }
        // With no matching row the delete stops before anything is queued. If several rows match,
        // the last one read supplies the type name and id.
        if(exists == 0) {
            throw new NoSuchInstanceException(instanceName);
        }
        DBInvoker dbi = getDBInvoker();

        // Deletion goes through the forge of the stored type, so the subtype's table and join rows
        // are removed even when this forge belongs to a base type.
        getInstanceForge(typeName,con).deleteInstance(lngID,dbi,con);
        dbi.execute(con);

    }

    protected void deleteInstance(Long instanceID,DBInvoker dbi,Connection con) throws Exception{
        ArrayList l = new ArrayList();
        l.add(instanceID);
        deleteInstance(l, dbi, con);

    }

    /** deletes instance */
    protected void deleteInstance(List instances,DBInvoker dbi,Connection con)throws Exception{
        // An empty list appends nothing, which avoids emitting an empty IN ().
        if(instances.size() == 0) return;

        List joins = deleteInstanceJoins();
        StringBuffer sb = new StringBuffer();

        sb.append(" DELETE FROM ");
        sb.append(getMetaData().getQuotedTableName());
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
        sb.append(" IN ");
        sb.append("(");

        StringBuffer xb = new StringBuffer();
        xb.append(" DELETE FROM ");
        xb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        xb.append(" WHERE ");
        xb.append(StringUtils.surroundWithQuotes("instanceID"));
        xb.append(" IN ");
        xb.append("(");

        Iterator idItr = instances.iterator();

        // For each id, every join-table delete prefix gets the id appended, as one statement per
        // array per id. The ids are also collected into both IN lists. Example: ids 7 and 9 give
        // IN (7, 9).
        while(idItr.hasNext()){
            Object lng = idItr.next();
            // delete many relationships if any
            Iterator iter = joins.iterator();
            while(iter.hasNext()){
                String comp = (String)iter.next();
                dbi.append(comp+lng);
            }
            xb.append(lng);
            sb.append(lng);
            if(idItr.hasNext()){
                xb.append(", ");
                sb.append(", ");
            }

        }

        xb.append(")");
        sb.append(")");

        // Queued order is join rows, then registry rows, then this type's table rows.
        dbi.append(xb.toString());
        dbi.append(sb.toString());

    }

    /**
     * Returns one join-table delete prefix per reference array column. Each prefix is meant to
     * have an instance id appended, as deleteInstance(List) does.
     */
    protected List deleteInstanceJoins()throws Exception{

        List deleteJoins = new ArrayList();
        String type = getMetaData().getTypeName();
        Iterator iter = getMetaData().getRefColumns();
        while(iter.hasNext()){
            CFODBColumnMetaData pDef  = (CFODBColumnMetaData)iter.next();
            if(pDef.isArray()){
                deleteJoins.add(ArrayHandler.getDeleteArraySql(
                    TypeForge.getJoinTableName(type,pDef.getColumnName())));
            }
        }
        return deleteJoins;

    }

    /**
     * Returns the raw values of one column across all rows of the table named typeName, as read by
     * getObject. An empty table gives an empty list.
     */
    protected static List getIDS(String column,String typeName,Connection con) throws Exception {

        StringBuffer sbuf = new StringBuffer();

        sbuf.append("SELECT ");
        sbuf.append(StringUtils.surroundWithQuotes(column));
        sbuf.append(" FROM ");
        sbuf.append(StringUtils.surroundWithQuotes(typeName));
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        try {

            stmt = DBUtils.getStatement(con);
            rs = DBUtils.executeQuery(sbuf.toString(),stmt);
            while(DBUtils.next(rs)){
                ids.add(DBUtils.getObject(rs,1));
            }
        } finally {
            DBUtils.close(stmt);
            DBUtils.close(rs);
        }
        return ids;

    }



/**
 * Queues deletes in parent's table and in the registry for every primary key present in this
 * type's table. The recursion up the chain runs first, so ancestor-level deletes are queued before
 * this level's. Both statements read this type's table in a subselect, so they must run before
 * that table's rows are removed.
 */
protected void deleteParentInstances(Name parent,DBInvoker invoker,Connection con) throws Exception {

        String par = null;
        if ((par = getName().getParentType()) != null) {
            getInstanceForge(par, con).
                deleteParentInstances(new Name(par), invoker, con);
        }
        StringBuffer buf = new StringBuffer();
        CFODBMetaData parentMD = getMetaData(parent.getTypeName(), con);



        buf.append(" DELETE FROM ");
        buf.append(parent.getQuotedTableName());
        buf.append(" WHERE  ");
        buf.append(StringUtils.surroundWithQuotes(parentMD.getPrimKey()));
        buf.append(" in ( SELECT ");
        buf.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
        buf.append(" FROM ");
        buf.append(getMetaData().getQuotedTableName());
        buf.append( " ) ");
        invoker.append(buf.toString());

        buf.setLength(0);
        buf.append(" DELETE FROM ");
        buf.append(StringUtils.surroundWithQuotes("jrun_insts"));
        buf.append(" WHERE  ");
        buf.append(StringUtils.surroundWithQuotes("jrun_insts"));
        buf.append(".");
        buf.append(StringUtils.surroundWithQuotes("instanceID"));
        buf.append(" in ( SELECT ");
        buf.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
        buf.append(" FROM ");
        buf.append(getMetaData().getQuotedTableName());
        buf.append( " ) ");
        invoker.append(buf.toString());

    }


    /**
     * Raised when a reference-array property holds something other than a List. It records the
     * instance id, type, property and both class names.
     */
    public class InvalidPropertyTypeException extends DBException {

        private String _id;
        private String _typeName;
        private String _propName;
        private String  _expected;
        private String _actual;

        public InvalidPropertyTypeException(String id,String typeName,String propName,String expected,
                String actual) {
            _id = id;
            _typeName = typeName;
            _propName = propName;
            _actual = actual;
            _expected = expected;
        }

        public String getId() {
            return _id;
        }

        public String getTypeName() {
            return _typeName;
        }

        public String getPropName() {
            return _propName;
        }
        public String getActual(){
            return _actual;
        }
        public String getExpected(){
            return _expected;
        }
    }



    /**
     * Carries the id, type and property of an embedded instance that couldn't be found, optionally
     * with a cause.
     */
    public class EmbeddedInstanceNotFoundException extends DBException {

        private long _id;
        private String _typeName;
        private String _propName;

        public EmbeddedInstanceNotFoundException(long id,String typeName,String propName) {
            _id = id;
            _typeName = typeName;
            _propName = propName;
        }

        public EmbeddedInstanceNotFoundException(long id,String typeName,String propName,Throwable ex) {
            super(ex);
            _id = id;
            _typeName = typeName;
            _propName = propName;
        }

        public long getId() {
            return _id;
        }

        public String getTypeName() {
            return _typeName;
        }

        public String getPropName() {
            return _propName;
        }
    }

    /**
     * Raised when a column in the metadata is missing from the supplied map, or when a column has
     * no metadata entry.
     */
    public class DBPropertyNotFoundException extends DBException {

        private String _typeName;
        private String _propName;

        public DBPropertyNotFoundException(String typeName,String propName) {
            _typeName = typeName;
            _propName = propName;
        }
        public DBPropertyNotFoundException(String typeName,String propName,Throwable ex) {
            super(ex);
            _typeName = typeName;
            _propName = propName;
        }
        public String getTypeName() {
            return _typeName;
        }
        public String getPropName() {
            return _propName;
        }
    }


    /**
     * Static so the static getInstanceID overload can create it; the non-static nested exceptions
     * need an enclosing InstanceForge instance.
     */
    public static class InvalidPrimaryKeyTypeException extends DBException {

        private String _typeName;
        private String _colName;
        private String _primaryKeyTypeName;
        public InvalidPrimaryKeyTypeException (String typeName,String colName,String primaryKeyTypeName){
            _typeName = typeName;
            _colName = colName;
            _primaryKeyTypeName = primaryKeyTypeName;
        }
        public InvalidPrimaryKeyTypeException (String typeName,String colName,
                String primaryKeyTypeName,Throwable ex){
            super(ex);
            _typeName = typeName;
            _colName = colName;
            _primaryKeyTypeName = primaryKeyTypeName;

        }
        public String getTypeName(){
            return _typeName;

        }
        public String getColName(){
            return _colName;
        }

        public String getPrimaryKeyTypeName(){
            return _primaryKeyTypeName;

        }
    }

    /**
     * Carries the type and column names, optionally with a cause.
     */
    public class DeleteRequiredPropertyException extends DBException {

        private String _typeName;
        private String _colName;
        private String _primaryKeyTypeName;
        public DeleteRequiredPropertyException (String typeName,String colName){
            _typeName = typeName;
            _colName = colName;
        }
        public DeleteRequiredPropertyException (String typeName,String colName,Throwable ex){
            super(ex);
            _typeName = typeName;
            _colName = colName;

        }
        public String getTypeName(){
            return _typeName;

        }
        public String getColName(){
            return _colName;
        }
    }


    /**
     * Reads the instance name from the "JRunID" key. A missing key or a value that isn't an
     * InstancePK, such as a plain String, gives null.
     */
    public static String getID(Map params){
        Object obj = params.get("JRunID");
        if(obj instanceof InstancePK)
            return ((InstancePK)obj).getPk();
        return null;
    }

}
