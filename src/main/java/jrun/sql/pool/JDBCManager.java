package jrun.sql.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import jrun.sql.JRunDataSource;

import solberel.metrics.Metrics;
import solberel.pool.ObjectPool;
import solberel.pool.PoolManager;
import solberel.pool.PoolMetaData;
import solberel.util.RB;

/**
 * A singleton class that manages JDBCPool objects.
 */
public class JDBCManager extends PoolManager {


    /**
     * Created eagerly; with the private constructor this is the only instance.
     */
    static private JDBCManager myself = new JDBCManager();
    static public JDBCManager getInstance() {
        return myself;
    }
    private JDBCManager() {}

    /**
     * Create and add a new pool.
     * @param metad The PoolMetaData object that contains the configuration
     *        information for the pool.
     * @param metrics The Metrics object that will be used to track pool statistics.
     */
    public JDBCPool createPool( PoolMetaData metad, Metrics metrics ) {		
        JDBCPool jpool = new JDBCPool( metad, metrics );
        // Stored under metad.getName(), the name that getPool(dbname) looks up.
        addPool( metad.getName(), jpool );
        return jpool;
    }

    public ObjectPool getPoolByJNDIName(String name) {
        Enumeration enumeration = getPools();
        while( enumeration.hasMoreElements() ) {
            JDBCPool jpool = (JDBCPool)enumeration.nextElement();
            try {
                // getDataSource throws NullPointerException for a pool without a data source. The
                // empty catch skips such pools, and any pool whose data source is not a
                // JRunDataSource.
                JRunDataSource ds = (JRunDataSource)jpool.getDataSource();
                if( !ds.getJNDIName().equals( name ) ) continue;
                return jpool;
            }
            catch( Exception ne ) { }
        }
        // A JNDI name that matches no pool ends in a NullPointerException, not a null return, so
        // callers must catch it.
        throw new NullPointerException( 
            RB.getString( JDBCManager.class, "JDBCManager.jndiLookupError", name )
        );
    }


    /**
     * Looks up the pool named <code>dbname</code> and checks the credentials against it.
     */
    public void checkCredentials(String dbname, String user, String passwd) throws SQLException {
        // Unlike requestConnection, this does not turn a NullPointerException from a missing pool
        // into a SQLException.
        JDBCPool pool = (JDBCPool)getPool(dbname);
        pool.checkCredentials(user, passwd);
    }

    /**
     * Request a connection from the default pool.
     * @return The connection contained in a JRunConnection object.
     * @throws SQLException Thrown if the there is no default pool, or if there is a
     *         datbase error while obtaining a connection.
     */
    public Connection requestConnection() throws SQLException {
        // Attempt to get the default pool
        try {
            // The catch below covers both lines, so a NullPointerException raised inside the
            // pool's requestConnection is also reported as a missing default pool.
            JDBCPool pool = (JDBCPool)getPool(null);
            return pool.requestConnection();
        } 
        catch( NullPointerException ne ) {
            throw new SQLException( RB.getString( JDBCManager.class, "JDBCManager.noDefaultPool" ) );
        }
    }
	
    /**
     * Request a connection from the pool named <code>dbname</code>, or from the default
     * pool if <code>dbname</code> is null or empty.
     * @param dbname The database pool to get the connection from.
     * @param username The user name to match, or null.
     * @param password The password to match, or null.
     * @param metrics Not used.
     * @return The connection contained in a JRunConnection object.
     * @throws SQLException Thrown if the there is no pool named <code>dbname</code>, or if there
     *         is a datbase error while obtaining a connection.
     */
    public Connection requestConnection(String dbname, String username, String password, Metrics metrics) throws SQLException {
        // Attempt to obtain a cached connection using any available security information
        if( dbname == null || dbname.equals( "" ) ) {
            // An empty or null dbname goes to the default pool with the credentials as given, even
            // when both are null. The pool then matches no idle connection and opens a new one
            // with no user or password.
            try {
                JDBCPool pool = (JDBCPool)getPool( null );
                return pool.requestConnection( username, password );
            } 
            catch( NullPointerException ne ) {
                throw new SQLException( RB.getString( JDBCManager.class, "JDBCManager.noDefaultPool" ) );
            }
        }
		
        JDBCPool pool = null;
        try {
            // Only the lookup sits in the try; errors from the pool's requestConnection below
            // propagate unchanged.
            pool = (JDBCPool)getPool(dbname);
        }
        catch( NullPointerException ne ) {
            throw new SQLException( RB.getString( JDBCManager.class, "JDBCManager.noSuchPool", dbname ) );			
        }

        Connection conn = null;
        // Credentials are matched only when both are given. If either is null, the pool's
        // configured credentials are used and the other value is ignored.
        if( username != null && password != null ) {
            // Return an existing connection if one is available with matching credentials
            conn = pool.requestConnection( username, password );
        }
        else {
            // No credentials available, so just return the next available connection 
            conn = pool.requestConnection();
        }
        return conn;
    }

    /**
     * Request a connection from the pool named <code>dbname</code>.
     * @param dbname The database pool to get the connection from.
     * @return The connection contained in a JRunConnection object.
     * @throws SQLException Thrown if the there is no pool named <code>dbname</code>, or if there
     *         is a datbase error while obtaining a connection.
     */	
    public Connection requestConnection(String dbname) throws SQLException {
        return requestConnection(dbname, null, null, null);
    }

    /**
     * Close the connection, which returns it to its pool.
     * @param con The connection obtained by calling <code>requestConnection()</code>.
     */
    public void returnConnection(Connection con) {
        try { 
            // Errors from close are dropped; a null connection throws NullPointerException.
            con.close(); 
        } 
        catch (SQLException se) {} 
    }

    /**
     * Close the connection, which returns it to its pool.
     * @param dbname Not used.
     * @param con The connection obtained by calling <code>requestConnection()</code>.
     */
    public void returnConnection(String dbname, Connection con) {
        returnConnection(con);
    }

    /**
     * Close a ResultSet and a Statment
     */
    public static void closeResources(Statement statement, ResultSet resultSet)
    {
        // The result set is closed before the statement that produced it; either may be null.
        closeResultSet(resultSet);
        closeStatement(statement);
    }
    
    /**
     * Accepts a list of SQL resources to free.
     */
    public void collectResources(Statement statement, ResultSet resultSet)
    {
       closeResources(statement, resultSet);
    }

    /**
     * Close a Statement
     */
    public static void closeStatement(Statement statement)
    {
        try
        {
            if (statement != null)
            {
                statement.close();
            }
            statement = null;
        }
        catch (SQLException e) 
        {  
        }
    }

    /**
     * Close a ResultSet
     */
    public static void closeResultSet(ResultSet rs)
    {
        try 
        {
            if (rs != null)
            {
                rs.close();
            }
            rs = null;
        }
        catch(SQLException e)
        {
        }
    }    

}
