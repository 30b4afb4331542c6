/*
 * Builds SQL text for reading instances of one persisted type, taken from a CFODBMetaData, by
 * joining the type's view with the jrun_insts and jrun_types tables. The constructor derives the
 * view name and precomputes a find-all query and a base find-instance query. The getFindInstSql
 * overloads then append a filter on instance name or numeric ID. getEmbeddedInstSql builds a query
 * for the instance that an embedded property of another type points to. Both the Object overload
 * and getEmbeddedInstSql route IDs through isStringOrLong, which accepts only String, Long or
 * Integer.
 */
package solberel.persistence.greylock;

import solberel.util.StringUtils;

/**
 * Store out the sql to load all the instances of a particular type in memory.
 */
public class GetInstanceSqlBuilder extends BaseDB implements Const {

    /**
     * Metadata of the type whose instances are queried; it supplies the table name, type name and
     * primary key column.
     */
    private CFODBMetaData _metadata;
    /**
     * Set once by setViewName as the table name plus _view; every query reads it through
     * getQuotedViewName.
     */
    private String _viewName;
    /**
     * Both queries are built once in init and reused; _findInstSql has no instance filter and is
     * extended on each call by the getFindInstSql overloads.
     */
    private String _findAllSql;
    private String _findInstSql;

    public GetInstanceSqlBuilder(CFODBMetaData mdata) throws Exception {
        _metadata = mdata;
        init();
    }

    private void init() throws Exception {

        /* Build the view just once */
        setViewName();

        // The view name must be set first, because both builders call getQuotedViewName, and with
        // _viewName still null they would quote the text null instead of the view.
        setFindAllSql();
        setFindInstSql();
    }

    /**
     * Selects only instance names. It joins the view primary key to jrun_insts.instanceID and
     * jrun_insts.typeID to jrun_types.typeID, and keeps rows whose jrun_types.name equals the
     * metadata's type name, so only instances registered under that type name are returned.
     */
    private String buildFindAllSql() throws Exception {
        StringBuffer sb = new StringBuffer();

        sb.append("SELECT ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".\"name\" FROM ");
        sb.append(getQuotedViewName());
        sb.append(" , ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(" , ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".\"instanceID\" = ");
        sb.append(getQuotedViewName());
        sb.append(".");
        sb.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
        sb.append(" AND ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(".\"typeID\" = ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".\"typeID\" AND ");
        sb.append(StringUtils.surroundWithQuotes("jrun_types"));
        sb.append(".\"name\" = ");
        sb.append(
            StringUtils.surroundWithSingleQuotes(getMetaData().getTypeName()));

        return sb.toString();
    }

    protected String getFindAllSql() {
        return _findAllSql;
    }

    private void setFindAllSql() throws Exception {
        _findAllSql = buildFindAllSql();
    }

    private void setFindInstSql() {
        _findInstSql = buildFindInstSql();
    }

    private CFODBMetaData getMetaData() {
        return _metadata;
    }

    /**
     * Example: a table name foo$bar gives the view foo$bar_view, which getQuotedViewName returns
     * wrapped in double quotes.
     */
    private void setViewName() throws Exception {
        _viewName = getMetaData().getTableName() + "_view";
    }

    private String getViewName() {
        return _viewName;
    }

    private String getQuotedViewName() {
        return "\"" + getViewName() + "\"";
    }

    /**
     * Returns a query for the instance of this builder's type that embedded property prop of an
     * owning type refers to. A subquery reads the prop column from the owning type's view for the
     * owning instance. The outer query selects the instance name and all view columns of the row
     * whose primary key equals that value. arg names the owning instance by name when it is a
     * String, or by ID when it is a Long or Integer.
     */
    protected String getEmbeddedInstSql(
            CFODBMetaData type, String prop, Object arg) throws Exception {

        /* Only embedded properties (reference type 3) can be resolved here */
        if (type.getColumnMetaData(prop).getRefType() != DBPropertyDef.REF_TYPE_EMBEDDED) {
            // A property with any other reference type is rejected, and the exception carries the
            // property and this builder's table name.
            throw new DBEmbeddedPropertyException(prop, getMetaData().getTableName());
        }

        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT  "); 
        sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
        sb.append("."); 
        sb.append(StringUtils.surroundWithQuotes("name")); 
        sb.append(", "); 
        sb.append(getQuotedViewName()); 
        sb.append(".* \n");
        sb.append(" FROM "); 
        sb.append(getQuotedViewName()); 
        sb.append(" , "); 
        sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
        sb.append(" WHERE "); 
        sb.append(getQuotedViewName()); 
        sb.append("."); 
        sb.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey())); 
        sb.append(" = "); 
        sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
        sb.append("."); 
        sb.append(StringUtils.surroundWithQuotes("instanceID")); 
        sb.append(" AND "); 
        sb.append(getQuotedViewName()); 
        sb.append("."); 
        sb.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey())); 
        sb.append(" = (SELECT "); 
        sb.append(StringUtils.surroundWithQuotes(prop));
        sb.append(" FROM "); 
        sb.append(type.getName().getQuotedViewName()); 
        sb.append(" , "); 
        sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
        sb.append(" WHERE "); 
        sb.append(type.getName().getQuotedViewName()); 
        sb.append("."); 
        sb.append(StringUtils.surroundWithQuotes(type.getPrimKey())); 
        sb.append(" = ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
        sb.append("."); 
        sb.append(StringUtils.surroundWithQuotes("instanceID")); 

        // Each branch closes the subquery parenthesis opened above, so each must end with the
        // closing bracket.
        if (isStringOrLong(arg)) {
            sb.append(" AND ");
            sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
            sb.append("."); 
            sb.append(StringUtils.surroundWithQuotes("name")); 
            sb.append(" = "); 
            // The name goes into the SQL text as a single-quoted literal.
            sb.append(StringUtils.surroundWithSingleQuotes((String)arg));
            sb.append(")");
        } else {
            sb.append(" AND "); 
            sb.append(StringUtils.surroundWithQuotes("jrun_insts")); 
            sb.append("."); 
            sb.append(StringUtils.surroundWithQuotes("instanceID")); 
            sb.append(" = "); 
            // isStringOrLong accepts both Integer and Long, so the value is read through Number
            // rather than cast to Long.
            sb.append(((Number)arg).longValue());
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Returns true for a String and false for a Long or Integer, letting callers pick the name or
     * ID branch; any other type throws InvalidIDTypeException with its class name instead of
     * returning.
     */
    private boolean isStringOrLong(Object arg) {

        if (arg instanceof String) {
            return true;
        }

        if (!(arg instanceof Long) && !(arg instanceof Integer)) {
            throw new InvalidIDTypeException(arg.getClass().getName());
        }

        return false;

    }

    /**
     * Unchecked, so callers of getFindInstSql(Object) and getEmbeddedInstSql need not declare it.
     */
    public class InvalidIDTypeException extends RuntimeException {

        private String _typeName;

        public InvalidIDTypeException(String typeName) {
            _typeName = typeName;
        }

        public String getTypeName() {
            return _typeName;
        }
        
    }
    
    /**
     * Joins the view to jrun_insts on primary key and instance ID, and selects the instance name
     * followed by every view column; the result has no filter and is completed by the
     * getFindInstSql overloads.
     */
    private String buildFindInstSql() {
        StringBuffer sb = new StringBuffer();

        sb.append(" SELECT ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".");
        sb.append(StringUtils.surroundWithQuotes("name"));
        sb.append(", ");
        sb.append(getQuotedViewName());
        sb.append(".*  FROM ");
        sb.append(getQuotedViewName());
        sb.append(" , ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(" WHERE ");
        sb.append(getQuotedViewName());
        sb.append(".");
        sb.append(StringUtils.surroundWithQuotes(getMetaData().getPrimKey()));
        sb.append(" = ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".");
        sb.append(StringUtils.surroundWithQuotes("instanceID"));

        return sb.toString();
    }

    private String getFindInstSql() {
        return _findInstSql;
    }

    /**
     * Example: with the name abc, the base query gains AND "jrun_insts"."name" = followed by abc
     * in single quotes.
     */
    protected String getFindInstSql(String instanceName) { 

        StringBuffer sb = new StringBuffer();
        sb.append(getFindInstSql());
        sb.append(" AND ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".\"name\" = ");
        sb.append(StringUtils.surroundWithSingleQuotes(instanceName));
        
        return sb.toString();
    }

    /**
     * Appends the numeric ID unquoted, filtering on jrun_insts.instanceID.
     */
    protected String getFindInstSql(Long instanceID) {

        StringBuffer sb = new StringBuffer();
        sb.append(getFindInstSql());
        sb.append(" AND ");
        sb.append(StringUtils.surroundWithQuotes("jrun_insts"));
        sb.append(".\"instanceID\" = ");
        sb.append(instanceID);
        sb.append("");
        
        return sb.toString();
    }

    /**
     * A String goes to the name overload; a Long or Integer is widened to a Long for the ID
     * overload, so Integer 7 becomes 7L and yields instanceID = 7.
     */
    protected String getFindInstSql(Object arg) {
        if (isStringOrLong(arg)) {
            return getFindInstSql((String) arg);
        } else {
            return getFindInstSql(Long.valueOf(((Number) arg).longValue()));
        }
    }

/**
 * Raised by getEmbeddedInstSql when the requested property is not an embedded reference; it keeps
 * the property and table name for the handler.
 */
public static class DBEmbeddedPropertyException extends DBException {

    private String _property;
    private String _typeName; 

    public DBEmbeddedPropertyException(String property, String typeName) {
        super();
        _property = property;
        _typeName = typeName;
    }

    public DBEmbeddedPropertyException(
        String property, String typeName, Throwable cause) {
        
        super(cause);
        _property = property;
        _typeName = typeName;
    }

    public String getProperty() {
        return _property;
    }

    public String getTypeName() {
        return _typeName;
    }

}
}
