/*
 * Holds the column metadata of one persisted type, keyed by property name, along with the insert
 * SQL built from it. Subclasses decide how the column map and parent link are loaded and how the
 * insert text is put together. The constructor loads the columns before it builds the insert, so
 * the SQL can see every column. Helpers here turn JDBC column rows into CFODBColumnMetaData, list
 * reference columns, resolve property names to column expressions and produce a CREATE VIEW
 * statement.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.util.StringUtils;

public abstract class CFODBMetaData extends DBStoreManager{
    private String _typeName;
    private String _tableName;

    /**
     * Keyed by property name; getColumnName and getColumnMetaData both return null for an unknown
     * key.
     */
    private Map _columnMetaDataMap = new HashMap();
    private StringBuffer _insertSql = new StringBuffer();
    private ArrayList _embedded = new ArrayList();
    private Name _name;

    /**
     * Both abstract calls run inside this constructor, before any subclass field initializers, so
     * their implementations must not depend on subclass instance fields.
     */
    public CFODBMetaData(String typeName, Connection con) throws Exception  {
        super(con);
        _name = new Name(typeName);
        initColumnMap(con);
        buildInsertSql();
    }

    abstract void buildInsertSql() throws Exception;

    protected StringBuffer getInsertSql() {
        return _insertSql;
    }

    /**
     * Array columns are skipped and each remaining column gets a leading comma, so sb should
     * already hold a first column. With columns a and an array column b, only " , " and a's quoted
     * name are added.
     */
    protected void addInsertList(StringBuffer sb) throws Exception {
        Iterator cols = getColumnNames();
        while(cols.hasNext()) {
            String column = (String)cols.next();
            if (getColumnMetaData(column).isArray())
                continue;
            sb.append(" , ");
            sb.append(quoteIdentifier(column));
        }
    }

    protected String getTableName() {
        return getName().getTableName();
    }

    protected String getQuotedTableName() {
        return "\"" + getTableName() + "\"";
    }

    protected String getQuotedParentName() {
        return "\"" + getParentName() + "\"";
    }

    String getParentName() {
        return getName().getParentTable();
    }
    
    String getParentType() {
        return getName().getParentType();
    }

    abstract void initColumnMap(Connection con) throws Exception;
    abstract void setParentName(Connection con) throws Exception;
    abstract void setPrimKey(String primKey);
    abstract String getPrimKey();

    protected Name getName() {
        return _name;
    }

    String getTypeName() {
        return getName().getTypeName();
    }

    public Map getColumnsMetaData() {
	return _columnMetaDataMap;
    }
    
    public String getColumnName(String prop) {
        CFODBColumnMetaData md =(CFODBColumnMetaData)getColumnsMetaData().get(prop);
        if (md == null)
            return null;
        return md.getColumnName();
    }

    public CFODBColumnMetaData getColumnMetaData(String name) {
        return (CFODBColumnMetaData)getColumnsMetaData().get(name);
    }

    public Iterator getColumnNames() throws Exception {
        return (getColumnsMetaData().keySet()).iterator();
    }

    /**
     * Builds a new list on each call, so later changes to the map do not affect the returned
     * iterator.
     */
    public Iterator getRefColumns() throws Exception {
        List referenced = new ArrayList();
        Iterator iter = getColumnsMetaData().values().iterator();
        while(iter.hasNext()) {
            CFODBColumnMetaData pDef = (CFODBColumnMetaData)iter.next();            
            // ref type 4 marks a referenced column
            if (pDef.getRefType() == DBPropertyDef.REF_TYPE_REFERENCE)
                referenced.add(pDef);
        }
        return referenced.iterator();
    }

    /**
     * Only name, nullability, type and length are set; the foreign-key, index, array and
     * reference-type fields keep their defaults until the caller sets them.
     */
    CFODBColumnMetaData getColMetaData(ResultSet rs) throws Exception {
        CFODBColumnMetaData md = new CFODBColumnMetaData();
        // column indexes of DatabaseMetaData.getColumns(): name, type, size
	md.setColumnName(rs.getString(4));
	md.setIsNullable(DBUtils.getNullable(rs));
	// getTypeCode translates the SQL type, so an unsupported type stores 0, and getJavaType
	// returns null for 0.
	md.setJdbcDataType(getTypeCode(rs.getShort(5)));
	md.setLength(rs.getInt(7));
	return md;
    }

    /**
     * The package's own type code (see Const) for the java.sql.Types code of a column, or 0 for a
     * type the package has no code for.
     */
    private static int getTypeCode(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return BIT;
            case Types.TINYINT:
                return BYTE;
            case Types.SMALLINT:
                return SHORT;
            case Types.INTEGER:
                return INTEGER;
            case Types.BIGINT:
                return BIGINT;
            case Types.REAL:
            case Types.FLOAT:
                return FLOAT;
            case Types.DOUBLE:
                return DOUBLE;
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return VARCHAR;
            case Types.CHAR:
                return CHAR;
            // Dates and timestamps share one code, so a DATE column reads back as java.util.Date.
            case Types.DATE:
            case Types.TIMESTAMP:
                return TIMESTAMP;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return BLOB;
        }
        return 0;
    }

    /**
     * Entries follow the map's key order, which a HashMap leaves unspecified, and have no
     * separator, so keys a and b give 1 - a2 - b.
     */
    public String toString() {
        try {
            Iterator itr = getColumnNames();
            StringBuffer sb = new StringBuffer();
            int i = 1;
            while(itr.hasNext()) {
                sb.append((i++) + " - " + (String)itr.next()); 
            }
            return sb.toString();
        }catch (Exception e) {
            return e.getMessage();
        }
    }
    
    /**
     * An unknown property throws DBNoSuchPropertyException. For a foreign-key column the result is
     * the foreign table and the property name joined by a dot, such as orders.customer; otherwise
     * it is the plain column name.
     */
    private String getCol(String prop, Connection con) throws Exception {
        String col = null;
        if((col = getColumnName(prop)) == null)
            throw new DBNoSuchPropertyException(prop, getTypeName());
        if (getColumnMetaData(prop).isForeignKey())
            col = getColumnMetaData(prop).getForeignKeyTable() + "." +
                  prop;
        return col;
    }

    /**
     * parents holds only this type's table and joins stays empty. For table T the result is CREATE
     * VIEW "T_view" AS SELECT * FROM, a newline, then "T", with no WHERE clause; the comma after
     * the last table is trimmed before the WHERE checks.
     */
    protected String createView(Connection con) throws Exception {
        HashMap joins = new HashMap();
        ArrayList parents = new ArrayList();
        parents.add(getTableName());
        StringBuffer where = new StringBuffer();
        where.append(" CREATE VIEW ");
        where.append(StringUtils.surroundWithQuotes(getTableName() +
                     Const.VIEW));
        where.append(" AS SELECT * FROM \n");
        Iterator itr = parents.iterator();
        while(itr.hasNext()) {
            where.append(
               StringUtils.surroundWithQuotes((String)itr.next()));
            where.append(",");
        }
        where.delete(where.length() - 1, where.length());
        
        if (joins.size() > 0)
            where.append("\n WHERE ");
        itr = joins.values().iterator();
        while(itr.hasNext()) {
            where.append((String)itr.next());
            where.append(" AND\n");
        }
        if (joins.size() > 0)
            where.delete(where.length() - 4, where.length());  
        return where.toString();

    }

    /**
     * An inner class, so it must be created from a CFODBMetaData instance, as getCol does.
     */
    public class DBNoSuchPropertyException extends DBException {
	private String _propertyName;
	private String _typeName;

	public DBNoSuchPropertyException(String propertyName,
					 String typeName) {
	    _propertyName = propertyName;
	    _typeName = typeName;
	}

	public DBNoSuchPropertyException(String propertyName,
					 String typeName,
					 Throwable th) {
	    super(th);
	    _propertyName = propertyName;
	    _typeName = typeName;
	}

	public String getPropertyName() {
	    return _propertyName;
	}

	public String getTypeName() {
	    return _typeName;
	}
    }
}
