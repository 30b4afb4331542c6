/*
 * Uses a data source looked up through the server's naming environment, whose calls are carried
 * out by the server against the samples database. The first test creates, fills, queries and drops
 * a table to check updates, prepared statements, result sets and metadata over that path. The
 * second reads, by reflection, the private map of objects behind the data source's proxy handler,
 * and checks that closed statements and result sets leave it after garbage collection.
 */
package jrun.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import jrun.naming.NamingServiceTest;

import org.junit.Test;

import solberel.kernel.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A client in another JVM runs SQL on the server's data source: the data source it looks up
 * hands each call to the SQL invoker bean, which runs it on the server's pool.
 */
public class RemoteSQLProxyTest {

    @Test
    public void runsQueriesThroughTheServer() throws Exception {
        TestServer.start();
        // NamingServiceTest supplies the environment for a client that reaches the server's naming
        // service.
        DataSource ds = (DataSource) new InitialContext(NamingServiceTest.serverEnvironment())
            .lookup("jdbc/samples");
        Connection con = ds.getConnection();
        Statement s = con.createStatement();
        s.executeUpdate("create table remote_city (id int, name varchar(20))");
        PreparedStatement ps = con.prepareStatement("insert into remote_city values (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "Oslo");
        // The update count of 1 travels back from the server.
        assertEquals(1, ps.executeUpdate());
        // The same prepared statement is reused with new parameters for a second row.
        ps.setInt(1, 2);
        ps.setString(2, "Lima");
        ps.executeUpdate();

        ResultSet rs = s.executeQuery("select id, name from remote_city order by id");
        assertEquals(2, rs.getMetaData().getColumnCount());
        // The column comes back as "NAME", the upper-case form the database gives an unquoted
        // identifier.
        assertEquals("NAME", rs.getMetaData().getColumnName(2));
        assertTrue(rs.next());
        assertEquals("Oslo", rs.getString("name"));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
        // The database behind the pool is H2.
        assertTrue(con.getMetaData().getDatabaseProductName().indexOf("H2") >= 0);
        // The table is dropped so that a rerun can create it again.
        s.executeUpdate("drop table remote_city");
        con.close();
    }

    @Test
    public void closedStatementsAndTheirResultsAreLetGo() throws Exception {
        TestServer.start();
        DataSource ds = (DataSource) new InitialContext(NamingServiceTest.serverEnvironment())
            .lookup("jdbc/samples");
        Field field = RemoteSQLProxy.class.getDeclaredField("proxies");
        field.setAccessible(true);
        // The data source is a java.lang.reflect.Proxy; its handler holds the private "proxies"
        // map read here.
        Map proxies = (Map) field.get(Proxy.getInvocationHandler(ds));
        Connection con = ds.getConnection();
        // Fifty statements and result sets are created and closed, and no reference to any of them
        // is kept.
        for (int i = 0; i < 50; i++) {
            Statement s = con.createStatement();
            ResultSet rs = s.executeQuery("select 1");
            assertEquals(1, rs.getMetaData().getColumnCount());
            rs.close();
            s.close();
        }
        // Collects garbage up to fifty times, 100 ms apart, stopping as soon as at most ten
        // entries remain.
        for (int i = 0; i < 50 && proxies.size() > 10; i++) {
            System.gc();
            Thread.sleep(100);
        }
        // The map size is the failure message, showing how many entries stayed.
        assertTrue(String.valueOf(proxies.size()), proxies.size() <= 10);
        con.close();
    }
}
