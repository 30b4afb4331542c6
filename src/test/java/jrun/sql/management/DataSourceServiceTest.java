package jrun.sql.management;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jrun.naming.NamingServiceTest;

import org.junit.Test;

import solberel.kernel.TestServer;
import solberel.kernel.agents.JRunAdminServiceMBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The data sources of the shipped jrun-resources.xml under "bin/jrun -start default": each is
 * bound in JNDI, and its management service shows its pool's figures.
 */
public class DataSourceServiceTest {

    @Test
    public void showsThePoolOfEachDeclaredDataSource() throws Exception {
        TestServer.start();
        Context ctx = new InitialContext(NamingServiceTest.serverEnvironment());
        JRunAdminServiceMBean admin =
            (JRunAdminServiceMBean) ctx.lookup("jrun:service/default/JRunAdminService");
        ObjectName samples = new ObjectName("DefaultDomain:service=JRunDataSource-samples");
        assertEquals("jdbc/samples", admin.invoke(samples, "getJNDIName", null, null));
        // Integers compare by value, so the boxed expected number matches what invoke returns.
        assertEquals(new Integer(3), admin.invoke(samples, "getStatus", null, null));
        // the initial connection, and any other, is open and back in the pool
        Integer total = (Integer) admin.invoke(samples, "getTotalConnections", null, null);
        // At least the initial connection exists.
        assertTrue(total.intValue() >= 1);
        assertEquals(total, admin.invoke(samples, "getAvailableConnections", null, null));
        assertEquals(new Integer(0), admin.invoke(samples, "getUnavailableConnections", null, null));
        assertTrue(ctx.lookup("jdbc/samples") instanceof DataSource);
    }
}
