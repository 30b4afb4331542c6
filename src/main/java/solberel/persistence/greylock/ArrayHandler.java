/*
 * Builds the SQL for array properties kept in a join table of source and sink instance IDs.
 * setArray queues on a DBInvoker a delete of the instance's existing rows, then one insert per
 * element, and leaves running them to whoever owns the invoker. getArrayTypeSql reads the element
 * names back by joining the join table to the instance table twice. quoteLiteral is the one place
 * values become SQL string literals.
 */
package solberel.persistence.greylock;

import java.util.Iterator;
import java.util.List;

import solberel.util.StringUtils;

public class ArrayHandler extends BaseDB{
    
    /**
     * The delete is appended before any insert, so once the invoker runs, the stored array is
     * replaced rather than extended, and an empty list leaves it cleared. Each element must be an
     * InstancePK or the cast throws ClassCastException.
     */
    protected static void setArray(String typeName, String propName, 
                                   long instanceID, List listProp, DBInvoker dbi)
        throws Exception {
        StringBuffer aryBuf = new StringBuffer();
        String table = TypeForge.getJoinTableName(typeName, propName);
        // getDeleteArraySql ends with " = ", so the numeric ID appended here completes the WHERE
        // clause; for example, 42 gives ... WHERE "source" = 42.
        dbi.append(getDeleteArraySql(table) + instanceID);
        //If listProp is null, then it is actually being removed
        if (listProp != null) {
            Iterator itr = listProp.iterator();
            int idx = 0;
            while(itr.hasNext()) {
                InstancePK pk = (InstancePK)itr.next();
                // Each insert copies the sink ID from the instance-table row whose name equals the
                // element's key, so an element that names no instance inserts no row instead of
                // failing.
                appendInsertStatement(aryBuf, propName, table);
                aryBuf.append(" SELECT ");
                aryBuf.append(instanceID);
                aryBuf.append(" , ");
                aryBuf.append(StringUtils.surroundWithQuotes(INSTANCE_TABLE));
                aryBuf.append(".");
                aryBuf.append(StringUtils.surroundWithQuotes(INSTANCE_ID));
                aryBuf.append(" FROM ");
                aryBuf.append(StringUtils.surroundWithQuotes(INSTANCE_TABLE));
                aryBuf.append(" WHERE ");
                aryBuf.append(StringUtils.surroundWithQuotes(INSTANCE_TABLE));
                aryBuf.append(".");
                aryBuf.append(StringUtils.surroundWithQuotes(NAME));
                aryBuf.append(" = ");
                aryBuf.append(quoteLiteral(pk.getPk()));
                dbi.append(aryBuf.toString());
                // Resetting the buffer keeps the statements apart, since dbi receives one string
                // per element.
                aryBuf.setLength(0);  
            }
        }
    }
    
    /**
     * Wraps the String.valueOf text in single quotes and doubles every embedded quote, so it's
     * becomes 'it''s'; a null value becomes the quoted text null.
     */
    private static String quoteLiteral(Object value) {
        String str = String.valueOf(value);
        StringBuffer sb = new StringBuffer(str.length() + 2);
        sb.append('\'');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\'')
                sb.append('\'');
            sb.append(c);
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Writes only the INSERT INTO head that names the source and sink columns; setArray supplies
     * the SELECT that fills them.
     */
    private static void appendInsertStatement(StringBuffer sb, 
                                              String propName,
                                              String table) {
        sb.append(" INSERT INTO ");
        sb.append(StringUtils.surroundWithQuotes(table));
        sb.append(" ( ");
        sb.append(StringUtils.surroundWithQuotes(SOURCE));
        sb.append(" , ");
        sb.append(StringUtils.surroundWithQuotes(SINK));
        sb.append(" ) ");
    }
    
    protected static String getDeleteArraySql(String table) {
        StringBuffer sb = new StringBuffer();
        sb.append(" DELETE FROM ");
        sb.append(StringUtils.surroundWithQuotes(table));
        sb.append(" WHERE ");
        sb.append(StringUtils.surroundWithQuotes(SOURCE));
        //Instance ID goes here
        sb.append(" = ");
        return sb.toString();
    }

    /**
     * Returns the names of the elements stored for the instance named instanceName. Alias b is
     * that instance, the join table links b's ID to the sinks, and alias "array" turns each sink
     * ID back into a name.
     */
    protected static String getArrayTypeSql(String typeName,
                                            String propName,
                                            String instanceName) {
        String table = TypeForge.getJoinTableName(typeName, propName);
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(StringUtils.surroundWithQuotes("array"));
        sql.append(".");
        sql.append(StringUtils.surroundWithQuotes(NAME));
        sql.append(" FROM ");
        sql.append(StringUtils.surroundWithQuotes(table));
        sql.append(", ");
        sql.append(StringUtils.surroundWithQuotes(INSTANCE_TABLE));
        sql.append(" ");
        sql.append(StringUtils.surroundWithQuotes("b"));
        sql.append(", ");
        sql.append(StringUtils.surroundWithQuotes(INSTANCE_TABLE));
        sql.append(" ");
        sql.append(StringUtils.surroundWithQuotes("array"));
        sql.append(" WHERE ");
        sql.append(StringUtils.surroundWithQuotes(table));
        sql.append(".");
        sql.append(StringUtils.surroundWithQuotes("source"));
        sql.append(" = ");
        sql.append(StringUtils.surroundWithQuotes("b"));
        sql.append(".");
        sql.append(StringUtils.surroundWithQuotes("instanceID"));
        sql.append(" AND ");
        sql.append(StringUtils.surroundWithQuotes("array"));
        sql.append(".");
        sql.append(StringUtils.surroundWithQuotes("instanceID"));
        sql.append(" = ");
        sql.append(StringUtils.surroundWithQuotes(table));
        sql.append(".");
        sql.append(StringUtils.surroundWithQuotes("sink"));
        sql.append(" AND ");
        sql.append(StringUtils.surroundWithQuotes("b"));
        sql.append(".");
        sql.append(StringUtils.surroundWithQuotes("name"));
        sql.append(" = ");
        sql.append(quoteLiteral(instanceName));
        return sql.toString();
    }
    
    /**
     * Carries the offending type name; the one-argument form leaves the exception message null.
     */
    public static class IllegalArrayTypeException extends DBException {
        private String _typeName;
        public IllegalArrayTypeException(String typeName) {
            _typeName = typeName;
        }

        public IllegalArrayTypeException(String typeName, Throwable th) {
            super(th);
            _typeName = typeName;
        }
        public String getTypeName() {
            return _typeName;
        }
    }
}
