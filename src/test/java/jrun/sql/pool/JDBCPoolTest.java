/*
 * Runs a pooled in-memory H2 database through DataSourceService, the way the resource deployer
 * runs declared data sources. Starting the service registers a pool that JDBCManager returns under
 * the service's database name. The tests take connections from that pool through pool() and read
 * its counters back through the service. Each test stores its service in the shared field so that
 * the @After method stops it, and each uses its own database name, so the pools and in-memory
 * databases of different tests stay apart.
 */
package jrun.sql.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jrun.sql.JRunDriver;
import jrun.sql.JRunResultSet;
import jrun.sql.management.DataSourceService;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A pooled H2 data source run by its management service, as the resource deployer runs the
 * data sources of jrun-resources.xml.
 */
public class JDBCPoolTest {

    /**
     * Service of the test that is running, stopped after each test; null when a test never created
     * one.
     */
    private DataSourceService service;

    private JDBCPoolMetaData metaData(String name, int max) {
        JDBCPoolMetaData md = new JDBCPoolMetaData();
        md.setDbname(name);
        md.setDriver("org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps H2's named in-memory database alive while no connection is open,
        // so tables survive connections being returned, skimmed and reopened.
        md.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        md.setUserName("sa");
        md.setPassword("");
        md.setMaximumSize(max);
        return md;
    }

    /**
     * Only builds the service; the caller must call start() on it before pool() can find a pool,
     * and options such as the cache are set in between.
     */
    private DataSourceService start(String name, int max) {
        service = new DataSourceService(metaData(name, max));
        return service;
    }

    private JDBCPool pool() {
        // Finds the pool in the JDBCManager singleton by the service's database name, so it works
        // only after start.
        return (JDBCPool) JDBCManager.getInstance().getPool(service.getDbname());
    }

    @After
    public void stop() throws Exception {
        if (service != null)
            service.stop();
    }

    /** Statements, prepared and callable statements, result sets and metadata, and the return. */
    @Test
    public void runsStatementsOnPooledConnections() throws Exception {
        start("statements", 5).start();
        Connection con = pool().requestConnection();
        Statement s = con.createStatement();
        s.executeUpdate("create table person (id int primary key, name varchar(20))");
        PreparedStatement ps = con.prepareStatement("insert into person values (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "Ann");
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setString(2, "Bob");
        ps.executeUpdate();
        ps.close();

        ResultSet rs = s.executeQuery("select id, name as who from person order by id");
        // Result sets come back wrapped in JRunResultSet, and getStatement gives the statement the
        // test holds, not the driver's own.
        assertTrue(rs instanceof JRunResultSet);
        assertTrue(rs.getStatement() == s);
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        // The label is the alias and the name is the underlying column; H2 stores unquoted
        // identifiers in upper case, so "who" becomes WHO.
        assertEquals("WHO", md.getColumnLabel(2));
        assertEquals("NAME", md.getColumnName(2));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("Ann", rs.getString(2));
        assertTrue(rs.next());
        assertEquals("2", rs.getString("id"));
        assertEquals("Bob", rs.getString("who"));
        assertFalse(rs.next());
        rs.close();

        // H2's abs function is called through a callable statement; the cast gives the parameter a
        // known type, so -7 comes back as 7.
        CallableStatement cs = con.prepareCall("call abs(cast(? as int))");
        cs.setInt(1, -7);
        rs = cs.executeQuery();
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        cs.close();
        assertTrue(con.getMetaData().getDatabaseProductName().indexOf("H2") >= 0);
        // A statement reports the handle it was created from as its connection.
        assertSame(con, s.getConnection());

        // With one handle out, 1 connection is unavailable; closing the handle returns it, which
        // gives 0 unavailable and 1 available.
        assertEquals(1, service.getUnavailableConnections());
        con.close();
        assertEquals(0, service.getUnavailableConnections());
        assertEquals(1, service.getAvailableConnections());
        // After close, the handle no longer reaches the physical connection and refuses use with
        // this message, while the connection itself stays in the pool.
        try {
            con.createStatement();
            fail("a closed handle still reached its connection");
        } catch (java.sql.SQLException e) {
            assertEquals("The connection was closed or taken back by its pool", e.getMessage());
        }
        // the same physical connection is handed out again
        Connection again = pool().requestConnection();
        // The total stays 1 because the returned connection is handed out again instead of a new
        // one being opened.
        assertEquals(1, service.getTotalConnections());
        again.close();
    }

    /**
     * At its maximum the pool makes callers wait for a returned connection, and gives up on
     * them after its retries.
     */
    @Test
    public void waitsAtTheMaximumAndTimesOut() throws Exception {
        // A maximum of 1 means the second request can only be served by the first connection once
        // it is returned.
        start("limits", 1).start();
        final Connection first = pool().requestConnection();
        // Returns the first connection after 1.5 s, so the request below blocks until then; the
        // check allows anything from 1000 ms up.
        Thread returner = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                    first.close();
                } catch (Exception e) {
                }
            }
        };
        long begin = System.currentTimeMillis();
        returner.start();
        Connection second = pool().requestConnection();
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        assertEquals(1, service.getTotalConnections());
        begin = System.currentTimeMillis();
        // With the only connection held, a third request waits through the pool's retries and
        // fails after at least 29 s, with a message naming the data source and its connection
        // count.
        try {
            pool().requestConnection();
            fail("a connection beyond the maximum was handed out");
        } catch (java.sql.SQLException e) {
            assertEquals("No connection of the data source limits became free: all 1 are in use",
                e.getMessage());
        }
        assertTrue(System.currentTimeMillis() - begin >= 29000);
        second.close();
    }

    /** More initial connections than a hard maximum allows start the pool at its maximum. */
    @Test(timeout = 10000)
    public void startsWithInitialConnectionsAboveTheMaximum() throws Exception {
        // Asking for 3 initial connections under a maximum of 2 must start with exactly 2, and the
        // 10 s limit fails the test if starting takes longer.
        JDBCPoolMetaData md = metaData("initial", 2);
        md.setInitialConnections(3);
        service = new DataSourceService(md);
        service.start();
        assertEquals(2, service.getTotalConnections());
    }

    /** The driver answers jdbc:jrun: URLs only and leaves another database's URL to its own driver. */
    @Test
    public void driverLeavesOtherURLs() throws Exception {
        start("driver", 5).start();
        // An instance of the JRun driver exists when DriverManager is asked, yet jdbc:other:mydb
        // must end in SQLException, because neither that driver nor H2's takes the URL.
        new JRunDriver();
        try {
            DriverManager.getConnection("jdbc:other:mydb");
            fail("a pooled connection was handed out for another database");
        } catch (SQLException expected) {
        }
    }

    /** Idle connections older than the connection timeout are closed by the skimmer. */
    @Test
    public void skimsIdleConnections() throws Exception {
        JDBCPoolMetaData md = metaData("skimming", 5);
        // With skimmer frequency and connection timeout both set to 1, the two idle connections
        // are closed within the 3.5 s sleep below.
        md.setSkimmerFrequency(1);
        md.setConnectionTimeout(1);
        DataSourceService s = service = new DataSourceService(md);
        s.start();
        // Two handles are held at once so that the pool opens two physical connections; after both
        // are returned the total is 2.
        Connection a = pool().requestConnection();
        Connection b = pool().requestConnection();
        a.close();
        b.close();
        assertEquals(2, s.getTotalConnections());
        Thread.sleep(3500);
        assertEquals(0, s.getTotalConnections());
    }

    /** With the cache on, a query is answered from the cache until the cache is refreshed. */
    @Test
    public void cachesQueries() throws Exception {
        DataSourceService s = start("cache", 5);
        // The cache is switched on between construction and start.
        s.setCacheEnabled(true);
        s.start();
        Connection con = pool().requestConnection();
        Statement st = con.createStatement();
        st.executeUpdate("create table item (n int)");
        st.executeUpdate("insert into item values (1)");
        ResultSet rs = st.executeQuery("select n from item");
        rs.next();
        assertEquals(1, rs.getInt(1));
        st.executeUpdate("update item set n = 2");
        // Although the row now holds 2, this query, spelled in upper case, still gets the cached
        // 1.
        rs = st.executeQuery("SELECT n FROM item");
        rs.next();
        assertEquals(1, rs.getInt(1));
        con.close();
        // Refreshing drops the cached results, so the same query then reads the updated value 2.
        pool().refreshCache();
        con = pool().requestConnection();
        rs = con.createStatement().executeQuery("select n from item");
        rs.next();
        assertEquals(2, rs.getInt(1));
        con.close();
    }
}
