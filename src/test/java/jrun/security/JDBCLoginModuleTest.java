/*
 * Starts the test server, copies its naming environment into system properties, fills an in-memory
 * H2 database with one user row and one role row, and binds a data source for it under logindb.
 * The login helper drives any JAAS login module through initialize, login and commit, with options
 * naming the table and columns for the chosen mode. The sample module's test reuses both static
 * methods.
 */
package jrun.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * The JDBC login module reads users and roles from database tables, through a data source that it
 * looks up in the server's naming service.
 */
public class JDBCLoginModuleTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * the tables still exist when the data source connects later.
     */
    private static final String URL = "jdbc:h2:mem:logins;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void bindDataSource() throws Exception {
        TestServer.start();
        Hashtable env = jrun.naming.NamingServiceTest.serverEnvironment();
        // Copying the environment into system properties lets an InitialContext created without
        // arguments reach the same naming service.
        for (Iterator i = env.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            System.setProperty(key, (String) env.get(key));
        }
        Connection c = DriverManager.getConnection(URL);
        Statement s = c.createStatement();
        s.execute("create table if not exists users (username varchar(20), password varchar(20))");
        s.execute("create table if not exists roles (username varchar(20), rolename varchar(20))");
        // merge with a key inserts the row or replaces the matching one, so running the setup
        // again, from here and from the sample test, adds no duplicates.
        s.execute("merge into users key (username) values ('carol', 'secret')");
        s.execute("merge into roles key (username, rolename) values ('carol', 'staff')");
        c.close();
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(URL);
        new InitialContext(env).rebind("logindb", ds);
    }

    /** Logs the user in through the module, with the options of the users or the roles table. */
    public static boolean login(LoginModule module, String mode, Object credential, String user) throws LoginException {
        Map options = new HashMap();
        options.put("mode", mode);
        options.put("dataSourceJNDIName", "logindb");
        options.put("userNameColumn", "username");
        if (mode.equals("USER")) {
            options.put("tableName", "users");
            options.put("passwordColumn", "password");
        } else {
            options.put("tableName", "roles");
            options.put("roleColumn", "rolename");
        }
        Subject subject = new Subject();
        SimplePrincipal principal = new SimplePrincipal(user);
        // USER mode gets a handler carrying the password; any other mode gets one carrying the
        // list of role names to check.
        module.initialize(subject, mode.equals("USER") ? (javax.security.auth.callback.CallbackHandler)
                              new DefaultCallbackHandler(principal, credential) : new RolesCallbackHandler(principal, credential),
                          new HashMap(), options);
        boolean ok = module.login();
        // commit runs even when login returned false; the result requires both a true login and
        // the principal being added to the subject.
        module.commit();
        return ok && subject.getPrincipals().contains(principal);
    }

    @Test
    public void usersAndRolesFromTables() throws Exception {
        assertTrue(login(new JDBCLoginModule(), "USER", "secret", "carol"));
        try {
            login(new JDBCLoginModule(), "USER", "wrong", "carol");
            // This module reports a wrong password by throwing, while the sample module's test
            // expects a false return.
            fail("logged in with a wrong password");
        } catch (LoginException expected) {
        }
        assertTrue(login(new JDBCLoginModule(), "ROLE", Arrays.asList(new String[] {"staff"}), "carol"));
        assertFalse(login(new JDBCLoginModule(), "ROLE", Arrays.asList(new String[] {"boss"}), "carol"));
    }
}
