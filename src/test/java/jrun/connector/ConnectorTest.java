/*
 * Deploys a test resource adapter and a servlet that uses it into a started server, then checks
 * committed and rolled-back work through HTTP. The other tests build a ConnectionPool straight
 * from metadata objects to check how it sizes itself. A J2EEConnector is also built in a bare
 * MBean server to check that its init fails. The first test deletes the rar and war it wrote, so
 * the deploy folder ends as it began.
 */
package jrun.connector;

import java.io.File;
import java.net.URL;
import java.util.Set;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;
import jrun.deployment.Modules;

import solberel.kernel.ServiceException;
import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

/**
 * A resource adapter archive dropped into the deploy folder of a running server: its connection
 * factory is looked up and used inside a transaction, whose commit keeps the work and whose
 * rollback drops it. A pool at its hard maximum replaces an idle connection that matches no request.
 */
public class ConnectorTest {

    @Test
    public void connectionFactoryWorksInsideTransactions() throws Exception {
        TestServer.start();
        // The same five adapter classes go into both archives: packed as tally.jar inside the rar,
        // and under WEB-INF/classes in the war.
        Class[] adapter = {TallyAdapter.class, TallyAdapter.ManagedFactory.class, TallyAdapter.Factory.class,
                           TallyAdapter.Connection.class, TallyAdapter.Managed.class};
        // A fresh temporary path, handed to Modules.archive together with the adapter classes; the
        // jar that call returns is read back as the rar's tally.jar entry, and the path is deleted
        // at the end.
        File folder = File.createTempFile("tally", "");
        File jar = Modules.archive(folder, Modules.classes("", adapter));
        File rar = new File(Modules.deployFolder(), "tally.rar");
        File war = new File(Modules.deployFolder(), "tally.war");
        try {
            // ra.xml declares the Tally classes with local-transaction support, and jrun-ra.xml
            // binds the single factory instance under eis/tally.
            Modules.archive(rar, new Object[] {
                "META-INF/ra.xml", "<connector><display-name>tally</display-name><vendor-name>test</vendor-name>"
                    + "<spec-version>1.0</spec-version><eis-type>tally</eis-type><version>1.0</version><resourceadapter>"
                    + "<managedconnectionfactory-class>jrun.connector.TallyAdapter$ManagedFactory</managedconnectionfactory-class>"
                    + "<connectionfactory-interface>jrun.connector.TallyAdapter$Factory</connectionfactory-interface>"
                    + "<connectionfactory-impl-class>jrun.connector.TallyAdapter$Factory</connectionfactory-impl-class>"
                    + "<connection-interface>jrun.connector.TallyAdapter$Connection</connection-interface>"
                    + "<connection-impl-class>jrun.connector.TallyAdapter$Connection</connection-impl-class>"
                    + "<transaction-support>LocalTransaction</transaction-support>"
                    + "<reauthentication-support>false</reauthentication-support></resourceadapter></connector>",
                "META-INF/jrun-ra.xml", "<jrun-connectionfactory><managedconnectionfactory-instance>"
                    + "<jndi-name>eis/tally</jndi-name></managedconnectionfactory-instance></jrun-connectionfactory>",
                "tally.jar", Modules.read(jar.toURL().openStream())});
            Modules.archive(war, Modules.join(Modules.classes("WEB-INF/classes/", adapter), Modules.join(
                Modules.classes("WEB-INF/classes/", new Class[] {TallyServlet.class}), new Object[] {
                "WEB-INF/web.xml", "<web-app><servlet><servlet-name>tally</servlet-name><servlet-class>"
                    + "jrun.connector.TallyServlet</servlet-class></servlet><servlet-mapping><servlet-name>tally"
                    + "</servlet-name><url-pattern>/tally</url-pattern></servlet-mapping></web-app>"})));
            // await is given the expected answer as well as the URL, because the rar and war are
            // picked up by the running server some time after they are written; the word kept is
            // sent with commit=true.
            assertEquals("[kept]", Modules.await("/tally/tally?word=kept&commit=true", "[kept]"));
            // A plain get is enough once the first answer has come; the word sent with
            // commit=false is rolled back, so the tally still reads only [kept].
            assertEquals("[kept]", Modules.get("/tally/tally?word=dropped&commit=false"));
        } finally {
            rar.delete();
            war.delete();
            folder.delete();
        }
    }

    @Test(timeout = 20000)
    public void fullPoolReplacesAnIdleConnectionThatDoesNotMatch() throws Exception {
        ManagedconnectionfactoryInstanceMetaData instance = new ManagedconnectionfactoryInstanceMetaData();
        instance.init();
        // A hard maximum of one means the idle connection has to go before a new one may be made.
        instance.getConnectionPoolMetaData().setMaximumSize(1);
        ResourceadapterMetaData adapter = new ResourceadapterMetaData();
        adapter.setTransactionSupport("NoTransaction");
        // The anonymous factory refuses every match by returning null, so the idle connection can
        // never serve a request.
        ConnectionPool pool = new ConnectionPool(new TallyAdapter.ManagedFactory() {
            public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info) {
                return null;
            }
        }, "eis/tally", adapter, instance);
        Object first = pool.requestObject(null, null);
        pool.returnObject(first);
        // Second request while the pool is full and its only idle connection does not match: it
        // must come back with a new connection instead of blocking, which the timeout guards
        // against.
        Object second = pool.requestObject(null, null);
        assertNotNull(second);
        assertNotSame(first, second);
        // A total of one after two requests shows the idle connection was destroyed to make room
        // for the new one.
        assertEquals(1, pool.numTotalObjects());
    }

    @Test(timeout = 10000)
    public void moreInitialConnectionsThanAHardMaximumStartThePoolAtItsMaximum() throws Exception {
        ManagedconnectionfactoryInstanceMetaData instance = new ManagedconnectionfactoryInstanceMetaData();
        instance.init();
        instance.getConnectionPoolMetaData().setMaximumSize(1);
        // Two initial objects against a maximum of one: init(null) must stop at one rather than
        // exceed the maximum.
        instance.getConnectionPoolMetaData().setInitialObjects(2);
        ResourceadapterMetaData adapter = new ResourceadapterMetaData();
        adapter.setTransactionSupport("NoTransaction");
        ConnectionPool pool = new ConnectionPool(new TallyAdapter.ManagedFactory(), "eis/tally", adapter, instance);
        pool.init(null);
        assertEquals(1, pool.numTotalObjects());
    }

    @Test
    public void aConnectorWithoutATransactionServiceFailsToDeploy() throws Exception {
        // Built with null for its first and third arguments, an empty ResourceadapterMetaData and
        // no URLs.
        J2EEConnector connector = new J2EEConnector(null, "tally", null, new ResourceadapterMetaData(), "eis/untallied", new URL[0]);
        // Registered with a new MBeanServer of its own before init is called; init must then throw
        // ServiceException, and a normal return fails the test.
        MBeanServerFactory.newMBeanServer().registerMBean(connector, new ObjectName("JRunConnector:service=untallied"));
        try {
            connector.init();
            fail("a connector without a transaction manager was deployed");
        } catch (ServiceException expected) {
        }
    }
}
