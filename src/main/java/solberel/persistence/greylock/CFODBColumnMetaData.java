/*
 * Describes one database column of a type: its name, length, nullability, index and foreign-key
 * flags, array flag and reference type. CFODBMetaData fills it from JDBC column metadata. The
 * static tables here turn the package's type codes from Const into Java classes and SQL literals.
 * The effective type comes from getJdbcDataType, which lets the reference type override the stored
 * code, and both quoteIfString and getJavaType go through it.
 */
package solberel.persistence.greylock;

import java.util.Date;

public class CFODBColumnMetaData implements Const{
    
    private int _jdbcDataType;
    private String _columnName;
    private int _length;
    /**
     * A column counts as nullable until it is told otherwise.
     */
    private boolean _nullable = true;
    private boolean _indexed = false;
    private boolean _isForeignKey = false;
    private boolean _arrayed = false;
    private String _foreignKeyTable;
    private int _foreignKeyTableID;
    private int _refType;
    private CFODBMetaData _owningType;

    void setJdbcDataType(int type) {
	_jdbcDataType = type;
    }

    void setOwningMetaData(CFODBMetaData md) {
        _owningType = md;
    }

    CFODBMetaData getOwningMetaData() {
        return _owningType;
    }

    void setColumnName(String type) {
	_columnName = type;
    }

    void setForeignKeyTableID(int id) {
	_foreignKeyTableID = id;
    }

    void setLength(int type) {
	_length = type;
    }

    void setIsNullable(boolean nullable) {
	_nullable = nullable;
    }

    void setIsIndexed(boolean idx) {
	_indexed = idx;
    }

    void setIsForeignKey(boolean fkey) {
	_isForeignKey = fkey;
    }

    protected int getRefType() {
        return _refType;
    }

    protected void setRefType(int i) {
        _refType = i;
    }

    /**
     * The foreign-key flag is derived here: setting a table also marks the column as a foreign
     * key, and null clears the mark.
     */
    void setForeignKeyTable(String fkey) {
        if (fkey != null)
            setIsForeignKey(true);
        else
            setIsForeignKey(false);
        _foreignKeyTable = fkey;
    }

    /**
     * Wraps the name in double quotes without escaping, so price becomes "price".
     */
    public String getQuotedColumnName() {
        return "\"" + getColumnName() + "\"";
    }

    public String getForeignKeyTable() {
	return _foreignKeyTable;
    }
    
    public int getForeignKeyTableID() {
	return _foreignKeyTableID;
    }

    /**
     * If the reference type maps to a JDBC type (the lookup returns anything but -1), that value
     * wins; otherwise the code given to setJdbcDataType is returned.
     */
    public int getJdbcDataType() {
        int ref = DBPropertyDef.getJdbcDataTypeForUDT(getRefType());
        if (ref != -1)
            return ref;
	return _jdbcDataType;
    }


    public String getColumnName() {
	return _columnName;
    }

    public int getLength() {
	return _length;
    }

    public boolean isNullable() {
	return _nullable;
    }

    public boolean isIndexed() {
	return _indexed;
    }

    protected void setArrayed(boolean arrayed) {
        _arrayed = arrayed;
    }

    protected boolean isArray() {
        return _arrayed;
    }

    public boolean isForeignKey() {
	return _isForeignKey;
    }

    public String quoteIfString(Object val) throws Exception {
	return DBPropertyDef.quoteIfString(val, getJdbcDataType());
    }

    public Class getJavaType() {
        return CFODBColumnMetaData.getJavaType(getJdbcDataType());
    }

    /**
     * Maps a package type code to the Java class its values take; an unknown code, including 0,
     * yields null.
     */
    public static Class getJavaType(int jdbcType) {
        switch(jdbcType) {
            case BLOB:
                return Object.class;
            case TIMESTAMP:
                return Date.class;
            case CHAR:
                return Character.class;
            case VARCHAR:
                return String.class;
            case DOUBLE:
                return Double.class;
            case FLOAT:
                return Float.class;
            case BIGINT:
                return Long.class;
            case INTEGER:
                return Integer.class;
            case SHORT:
                return Short.class;
            case BIT:
                return Boolean.class;
            case BYTE:
                return Byte.class;
        }
        return null;
    }

    /**
     * Returns one SQL literal per type: an empty string for BLOB, CHAR and VARCHAR, 0 for BIT, -1
     * for the numeric and TIMESTAMP codes, and null for anything else.
     */
    protected static String getArrayPlaceHolder(int jdbcType) {
	switch (jdbcType) {
	case BLOB:
	    return "''";
	case TIMESTAMP:
	    return "-1";
	case CHAR:
	    return "''";
	case VARCHAR:
	    return "''";
	case DOUBLE:
	    return "-1";
	case FLOAT:
	    return "-1";
	case BIGINT:
	    return "-1";
	case INTEGER:
	    return "-1";
	case SHORT:
	    return "-1";
	case BIT:
	    return "0";
	case BYTE:
	    return "-1";
	}
	return null;
    }
    
    public static class InvalidJDBCTypeException extends DBException {
	private String _jdbcType;
	public InvalidJDBCTypeException(int jdbcType) {
	    // Stores the numeric code as its decimal text so that both constructors share one field.
	    _jdbcType = (new Integer(jdbcType)).toString();
	}
	public InvalidJDBCTypeException(String jdbcType) {
	    _jdbcType = jdbcType;
	}
	public String getJdbcType() {
	    return _jdbcType;
	}
    }
    
}
