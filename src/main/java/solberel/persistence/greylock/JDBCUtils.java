/*
 * Static helpers for JDBC work: quoting values into SQL text, checking maps, reading column name
 * and nullability from a result row, and closing connections with SQLException wrapped in
 * DBException.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import solberel.util.StringUtils;

public class JDBCUtils {

public JDBCUtils() {
    super();
}

public boolean isNull(Object o) {
    if (o == null)
        return true;
    else
        return false;
}

/**
 * Throws InvalidMapException for a null or empty map and returns normally otherwise.
 */
public static void isValidMap(Map m) throws Exception {
    if (m == null || m.isEmpty()) {
        throw new InvalidMapException();
    }
}

public static class InvalidMapException extends Exception {
}

public static class DBUnsupportedTypeException extends Exception {

private String _typeName;

public DBUnsupportedTypeException(String typeName) {
     _typeName = typeName;
 }

public String getTypeName() {
     return _typeName;
 }
}

/**
 * Renders a Java value as SQL literal text. Null becomes NULL, a String is apostrophe-escaped and
 * single-quoted, and Float, Integer, Double and Long use toString. A Boolean becomes 1 or 0, so
 * true gives 1. Dates and any other type throw InternalException wrapping
 * UnsupportedOperationException.
 */
public static String quoteIfString(Object o) throws Exception {
     
    if (o == null)
        return "NULL";

    if (o instanceof String) {
        String str = (String)o;
        str = StringUtils.escapeApostrophe(str);
        
        return "'"+str+"'";
    } else if (o instanceof Float
        || o instanceof Integer
        || o instanceof Double
        || o instanceof Long) {
        return o.toString();
    } else if (o instanceof Date) {
        throw new InternalException(
            new UnsupportedOperationException("Dates not supported " +
                                              "in queries yet"));
    } else if (o instanceof Boolean) {
        
        int b = (((Boolean)o).booleanValue()) ? 1 : 0;

        return Integer.toString(b);
    } else {
        throw new InternalException(
            new UnsupportedOperationException("type not supported" +
            o.getClass()));
    }
}


/**
 * Reads the 18th column as text and reports true only for YES, in any case.
 */
public static boolean isColNullable(ResultSet rs) throws SQLException {

    String nullable = rs.getString(18);
    if (nullable.equalsIgnoreCase("YES")) {
        return true;
    } else {
        return false;
    }
}

/**
 * Reads the fourth column; an SQLException is rethrown wrapped in DBException.
 */
public static String getColName(ResultSet rs) throws Exception {
    String colName;

    try {
         colName = rs.getString(4);
    } catch (SQLException sqle) {
         throw new DBException(sqle);
    }

    return colName;
}

/**
 * A null connection is ignored.
 */
public static void closeConenction(Connection con) throws Exception {
    if (con != null) {
        try {
        con.close();
        } catch (SQLException e) {
        throw new DBException(e);
        }
    }
}
}
