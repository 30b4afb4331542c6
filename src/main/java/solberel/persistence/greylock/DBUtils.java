/*
 * Static helpers that wrap single JDBC calls so the persistence engine can create and run
 * statements, read typed column values and close resources. Most methods make one JDBC call and
 * pass any SQLException up unchanged, while getDouble wraps it in a DBException instead. The close
 * overloads accept null, so callers can release a connection, statement or result set without
 * checking it first. Column readers take 1-based column indexes. Dates are read as a double of
 * days since the epoch and converted through DateTransformer.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import solberel.util.Base64;

/*
 * Static helpers wrapping the JDBC calls used by the persistence engine.
 */
public class DBUtils
{

    /**
     * Does nothing for a null connection or one that already reports itself closed, so it may be
     * called more than once on the same connection.
     */
    public static void close (Connection con)
            throws SQLException
    {

        if (con != null)
        {
            try
            {
                if (!con.isClosed())
                {
                    con.close ();
                }
            }
            catch (SQLException e)
            {
                throw e;
            }

        }

    }

    /**
     * Returns the current result of a statement that has already been executed.
     */
    public static ResultSet getResultSet (Statement stmt)
            throws SQLException
    {

        try
        {
            return stmt.getResultSet ();
        }
        catch (SQLException e)
        {
            throw e;
        }

    }

    public static ResultSetMetaData getResultSetMetaData (ResultSet rs)
            throws SQLException
    {

        try
        {
            return rs.getMetaData ();
        }
        catch (SQLException e)
        {
            throw e;
        }

    }

    /**
     * Creates a statement on the connection and runs the SQL. On success the open statement is
     * returned, and the caller owns it and must close it, for example after reading its result
     * through getResultSet.
     */
    public static Statement execute (String sql, Connection con)
            throws SQLException
    {

        Statement stmt = null;
        try
        {
            stmt = con.createStatement ();
            stmt.execute (sql);
            return stmt;
        }
        catch (SQLException sqle)
        {
            // On failure the statement is closed here because the caller never receives it. stmt
            // is still null if createStatement itself failed, which close(Statement) accepts.
            try
            {
                close (stmt);
            }
            catch (SQLException ignored)
            {
                // the original failure is the one reported
            }
            // The SQL failure is rethrown, not any failure from closing.
            throw sqle;
        }

    }

    /**
     * Runs the SQL on a statement the caller already owns and leaves that statement open.
     */
    public static void execute (String sql, Statement stmt)
            throws SQLException
    {

        try
        {
            stmt.execute (sql);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Queues the SQL on the statement; nothing runs until the caller executes the batch.
     */
    public static void addBatch (String sql, Statement stmt)
            throws SQLException
    {

        try
        {
            stmt.addBatch (sql);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Converts the buffer to a string and delegates to the String overload.
     */
    public static ResultSet executeQuery (StringBuffer sql, Statement stmt)
            throws SQLException
    {

        return executeQuery (sql.toString (), stmt);
    }

    public static ResultSet executeQuery (String sql, Statement stmt)
            throws SQLException
    {

        try
        {
            return stmt.executeQuery (sql);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static Object getObject (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return rs.getObject (col);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static int getInt (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return rs.getInt (col);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Boxes the primitive read, so under JDBC rules a SQL NULL comes back as a boxed zero rather
     * than null; the same holds for the other boxed numeric readers.
     */
    public static Integer getInteger (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return new Integer (rs.getInt (col));
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static Byte getByte (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return new Byte (rs.getByte (col));
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static Short getShort (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return new Short (rs.getShort (col));
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * The column holds a date as a double of days since the epoch, with the time of day as the
     * fraction. For example, 2.25 gives 194,400,000 milliseconds, six hours into the third day.
     */
    public static Date getDate (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            double dbl = rs.getDouble (col);
            return DateTransformer.getDate (dbl);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Unlike the other readers, this one reports a failure as a DBException wrapping the
     * SQLException.
     */
    public static Double getDouble (ResultSet rs, int col)
            throws DBException
    {

        try
        {
            return new Double (rs.getDouble (col));
        }
        catch (SQLException sqle)
        {
            throw new DBException (sqle);
        }

    }

    /**
     * Returns the first character of the column's string value.
     */
    public static Character getChar (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return new Character (rs.getString (col).charAt (0));
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * The column stores a serialized object as a Base64 string. A SQL NULL gives null, and any
     * other value is decoded by Base64.toObject, whose own exceptions pass straight to the caller.
     */
    public static Object getBlob (ResultSet rs, int col)
            throws Exception
    {

        try
        {
            String blob = rs.getString (col);
            if (blob == null)
                return null;
            return Base64.toObject (blob);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static Float getFloat (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return new Float (rs.getFloat (col));
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static Long getLong (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return new Long (rs.getLong (col));
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * The value is stored as a number: anything above zero maps to true, while zero, negatives and
     * SQL NULL (read as 0 under JDBC) map to false.
     */
    public static Boolean getBoolean (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            // special transformation from an int to a boolean...
            short value = rs.getShort (col);
            if (value > 0)
                return new Boolean (true);
            else
                return new Boolean (false);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static String getString (ResultSet rs, int col)
            throws SQLException
    {

        try
        {
            return rs.getString (col);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Runs the query on its own statement and reports whether at least one row comes back,
     * returning as soon as the first row is read.
     */
    public static boolean hasResults (Connection con, String sql)
            throws SQLException
    {

        Statement stmt = null;
        ResultSet rs = null;
        try
        {

            stmt = con.createStatement ();
            rs = stmt.executeQuery (sql);
            int i = 0;
            while (rs.next ())
            {
                i++;
                if (i > 0)
                {
                    return true;
                }
            }
            return false;

        }
        catch (SQLException sqle)
        {
            throw sqle;
        }
        finally
        {
            // Closing happens on every path, result set before its statement. Both close overloads
            // accept null, for when creation failed.
            close (rs);
            close (stmt);
        }

    }

    /**
     * Returns the update count reported by the driver.
     */
    public static int executeUpdate (Statement stmt, String sql)
            throws SQLException
    {

        int count = -1;
        try
        {
            count = stmt.executeUpdate (sql);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

        return count;
    }

    /**
     * returns a statement provided the statement could be obtain our of
     * the connection.
     */
    public static Statement getStatement (Connection con)
            throws SQLException
    {

        try
        {
            return con.createStatement ();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static String getColumnName (ResultSetMetaData rm, int col)
            throws SQLException
    {

        try
        {
            return rm.getColumnName (col);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static int getColumnCount (ResultSetMetaData rm)
            throws SQLException
    {

        try
        {
            return rm.getColumnCount ();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    public static DatabaseMetaData getDatabaseMetaData (Connection con)
            throws SQLException
    {

        try
        {
            return con.getMetaData ();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Reads the database product name from the connection metadata.
     */
    public static String getVendor (Connection con)
            throws SQLException
    {

        try
        {
            return con.getMetaData ().getDatabaseProductName ();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Advances the cursor and returns false once no rows remain.
     */
    public static boolean next (ResultSet rs)
            throws SQLException
    {

        try
        {
            return rs.next ();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }

    }

    /**
     * Null is ignored, so callers can close in finally blocks without checking whether creation
     * succeeded.
     */
    public static void close (Statement stmt)
            throws SQLException
    {

        if (stmt != null)
        {
            try
            {
                stmt.close ();
            }
            catch (SQLException e)
            {
                throw e;
            }
        }

    }

    public static void close (ResultSet rs)
            throws SQLException
    {

        if (rs != null)
        {
            try
            {
                rs.close ();
            }
            catch (SQLException e)
            {
                throw e;
            }
        }

    }

    /**
     * Reads the NULLABLE column (11) of a column metadata row.
     */
    public static boolean getNullable (ResultSet rs)
            throws java.sql.SQLException
    {

        // Column 11 is NULLABLE in a row from DatabaseMetaData.getColumns, so rs must be
        // positioned on such a row.
        int nullable = rs.getInt (11);
        switch (nullable)
        {
            case DatabaseMetaData.columnNoNulls:
                return false;
            case DatabaseMetaData.columnNullable:
                return true;
            case DatabaseMetaData.columnNullableUnknown:
                return false; // unknown nullability defaults to false
        }
        // Any value outside the three JDBC constants also maps to false.
        return false;
    }

}
