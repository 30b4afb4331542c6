package jrun.samples.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jrun.security.JDBCLoginModuleTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample login module reads users and roles from the tables of the JDBC login module's test,
 * through the data source it looks up with the default naming settings.
 */
public class SampleJDBCLoginModuleTest {

    @BeforeClass
    public static void bindDataSource() throws Exception {
        // This also sets the server's naming properties as system properties, which the sample's
        // default InitialContext needs to find the data source.
        JDBCLoginModuleTest.bindDataSource();
    }

    @Test
    public void usersAndRolesFromTables() throws Exception {
        assertTrue(JDBCLoginModuleTest.login(new SampleJDBCLoginModule(), "USER", "secret", "carol"));
        // This module answers false on a wrong password, where the JDBC login module throws
        // LoginException.
        assertFalse(JDBCLoginModuleTest.login(new SampleJDBCLoginModule(), "USER", "wrong", "carol"));
        assertTrue(JDBCLoginModuleTest.login(new SampleJDBCLoginModule(), "ROLE", Arrays.asList(new String[] {"staff"}), "carol"));
        assertFalse(JDBCLoginModuleTest.login(new SampleJDBCLoginModule(), "ROLE", Arrays.asList(new String[] {"boss"}), "carol"));
    }
}
