package jrun.servlet.session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;

/**
 * JDBCSessionStorage implements the SessionStorage interface using
 * a JDBC connection to a database.
 * <br>
 * The following properties are supported:<br>
 * <ll><li>JDBCConnection - Connection string</li>
 * <li>JDBCSessionTable - Table name</li>
 * <li>JDBCSessionIDPrefix - Prefix used to disambiguate instances</li>
 * <li>JDBCSessionIDColumn - Column name for the session id</li>
 * <li>JDBCSessionDataColumn - Column name for the session data (blob)</li></ll>
 * <br>
 * The session table must have two columns, one for getting the session id,
 * and the other for the session data (a blob column). The session data
 * column simply contains the serialized session data object.
 */
public class JDBCSessionStorage implements SessionStorage
{
    /**
     * Used as a JNDI name and looked up in connect(); it is not passed to the driver as a
     * connection URL.
     */
    String jdbcConnection;
    DataSource ds;
    String table;
    String idPrefix;
    String idColumn;
    String dataColumn;
    String insertStatement;
    String deleteStatement;
    String selectStatement;

    /**
     * Create the JDBCSessionStorage object, then call init.
     * Calls to store, retrieve, remove, and purge
     * will follow.
     */
    public void init(Properties initConfig)
        throws IOException, SQLException
    {
        jdbcConnection = getRequiredProperty(initConfig, "JDBCConnection");
        table = getRequiredProperty(initConfig, "JDBCSessionTable");
        idColumn = getRequiredProperty(initConfig, "JDBCSessionIDColumn");
        dataColumn = getRequiredProperty(initConfig, "JDBCSessionDataColumn");

        // Optional. When absent, getKey stores the session id unchanged.
        idPrefix = initConfig.getProperty("JDBCSessionIDPrefix");

        // Names from the configuration are pasted into the SQL text; only the id and the data are
        // bound. Example: table "s", columns "id" and "d" give "insert into s (id,d) values(?,?)".
        insertStatement = "insert into " + table + " (" + idColumn + "," +
            dataColumn + ") values(?,?)";

        selectStatement = "select " + dataColumn + " from " + table +
            " where " + idColumn + " = ?";

        deleteStatement = "delete from " + table + " where " +
            idColumn + " = ?";

        // Look up the data source now so that configuration errors show up early.
        connect();
    }

    /**
     * Treats only an absent key as missing; an empty value is accepted.
     */
    private String getRequiredProperty(Properties initConfig, String key)
        throws IOException
    {
        String str = initConfig.getProperty(key);

        if (str == null)
          throw new IOException(RB.getString(this, "JDBCSessionStorage.MissingProperty", key));

        return str;
    }

 /**
  * Called to give the session service an opportunity to clear
  * internal resources, etc.
  */
  public void destroy()
  {
  }

 /**
  * Store a newly created or updated session.
  * @param in is the stream containing the serialized session object.
  * @param len is the length of the stream in bytes.
  */
  public void store(String id, InputStream in, int len)
      throws Exception
  {
      //
      // Remove any existing row for this id before inserting it again.
      //
      remove(id);

      // The delete in remove and this insert use separate connections, so they run as two separate
      // statements.
      Connection connection = null;
      PreparedStatement ps = null;
      try
      {
          connection = ds.getConnection();
          ps = connection.prepareStatement(insertStatement);
          ps.setString(1, getKey(id));
          // len tells the driver how many bytes to take from in.
          ps.setBinaryStream(2, in, len);
          ps.execute();
      }
      finally
      {
          // Close failures are swallowed so they cannot hide an exception thrown in the try block.
          try { if(ps != null) ps.close(); } catch(Exception ex) {}
          try { if(connection != null) connection.close(); } catch(Exception ex) {}
      }
  }

 /**
  * Locate and return a serialized session object.
  * @param id is the session id.
  * @return a stream containing the serialized session object. null
  * is returned if the id does not exist.
  */
  public InputStream retrieve(String id)
    throws Exception
    {
        ResultSet rs = null;
        byte[] b = null;
        ByteArrayInputStream in = null;

        Connection connection = null;
        PreparedStatement ps = null;
        try
        {
            connection = ds.getConnection();
            ps = connection.prepareStatement(selectStatement);
            ps.setString(1, getKey(id));
            rs = ps.executeQuery();

            //
            // Read a row. Only one is expected, so stop after the first.
            //
            while(rs.next())
            {
                // Only the first matching row is read; any others are ignored.
                b = rs.getBytes(1);
                in = new ByteArrayInputStream(b);
                break;
            }
        }
        finally
        {
            if(rs != null) try { rs.close(); } catch(Exception ex) {}
            try { if(ps != null) ps.close(); } catch(Exception ex) {}
            try { if(connection != null) connection.close(); } catch(Exception ex) {}
        }

        // Stays null when no row matched. FileSessionStorage throws in the same case.
        return in;
    }
    
    /**
     * Remove a session.
     * @param id is the session id.
     */
    public void remove(String id)
        throws Exception
    {
        Connection connection = null;
        PreparedStatement ps = null;
        try
        {
            connection = ds.getConnection();
            ps = connection.prepareStatement(deleteStatement);
            ps.setString(1, getKey(id));
            ps.execute();
        }
        finally
        {
            try { if(ps != null) ps.close(); } catch(Exception ex) {}
            try { if(connection != null) connection.close(); } catch(Exception ex) {}
        }
    }
    
    /**
     * Does nothing for JDBC storage.
     */
    public void purge()
        throws Exception
    {
    }

    /**
     * Look up the data source for the jdbcConnection property.
     */
    protected void connect()
        throws IOException
    {
        try {
            Context ctx = JndiSecurityHelper.getInitialContext(null);
            ds = (DataSource)ctx.lookup(jdbcConnection);
        } catch (Exception ne) {
          // Any lookup failure becomes an IOException that carries only the text of the cause.
          // This includes a bound object that is not a DataSource.
          throw new IOException(ne.toString());
        }
    }

  /**
   * Add prefix to session id (if any).
   */
  protected String getKey(String id)
  {
      // Example: prefix "srv1-" and id "abc" give the key "srv1-abc".
      if(idPrefix != null) return idPrefix + id;

      return id;
  }

}
