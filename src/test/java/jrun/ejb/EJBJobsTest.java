/*
 * Starts the shared server once and drops a working ejb-jar, a broken ejb-jar and an exploded web
 * application into its default server folder. Each bean kind is then called from this JVM through
 * contexts built from the server's own jndi.properties. Deployment and message delivery happen on
 * the server's own time, so most checks poll. lookup retries naming, hello retries HTTP,
 * waitForOutput scans the server output, and waitForAccount waits for an Account left by a
 * message-driven bean. Tests keep to distinct order ids (1, 10 to 12, 20) and keys, as they all
 * work against the one deployed jar.
 */
package jrun.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Properties;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBHome;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.ObjectNotFoundException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionRequiredException;

import jrun.ejb.beans.Account;
import jrun.ejb.beans.AccountHome;
import jrun.ejb.beans.Cart;
import jrun.ejb.beans.CartHome;
import jrun.ejb.beans.Hello;
import jrun.ejb.beans.HelloException;
import jrun.ejb.beans.HelloHome;
import jrun.ejb.beans.Product;
import jrun.ejb.beans.ProductHome;
import jrun.ejb.beans.Shop;
import jrun.ejb.beans.ShopHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * The EJB jobs against a server started as bin/jrun starts it: an ejb-jar built by the test is
 * dropped in the deploy folder, and this JVM calls its beans through the naming port.
 */
public class EJBJobsTest {

    /**
     * Set by deploy before any test runs; every file the tests add or remove lives under it, and
     * context reads jndi.properties from its SERVER-INF folder.
     */
    private static File deployFolder;

    @BeforeClass
    public static void deploy() throws Exception {
        TestServer.start();
        deployFolder = new File(TestServer.getRootDirectory(), "servers/default");
        // The working jar: every class of jrun.ejb.beans at its root, with both descriptors read
        // from test resources.
        new EjbJarBuilder().classes("", "jrun.ejb.beans")
            .entry("META-INF/ejb-jar.xml", EjbJarBuilder.resource("jrun/ejb/beans/ejb-jar.xml"))
            .entry("META-INF/jrun-ejb-jar.xml", EjbJarBuilder.resource("jrun/ejb/beans/jrun-ejb-jar.xml"))
            .write(new File(deployFolder, "ejbjobs.jar"));
        // Pairs the Hello home and remote with CartBean as a stateless bean and has no jrun
        // descriptor; reportsABrokenJarAndDoesNotDeployIt expects the server to refuse this jar
        // and bind nothing under Broken.
        String broken = "<ejb-jar><enterprise-beans><session><ejb-name>Broken</ejb-name>"
            + "<home>jrun.ejb.beans.HelloHome</home><remote>jrun.ejb.beans.Hello</remote>"
            + "<ejb-class>jrun.ejb.beans.CartBean</ejb-class><session-type>Stateless</session-type>"
            + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>";
        new EjbJarBuilder().classes("", "jrun.ejb.beans").entry("META-INF/ejb-jar.xml", broken)
            .write(new File(deployFolder, "ejbbroken.jar"));
        String webXml = "<web-app><servlet><servlet-name>hello</servlet-name>"
            + "<servlet-class>jrun.ejb.web.HelloServlet</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern>"
            + "</servlet-mapping><ejb-local-ref><ejb-ref-name>ejb/Hello</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type>"
            + "<local-home>jrun.ejb.beans.HelloLocalHome</local-home><local>jrun.ejb.beans.HelloLocal</local>"
            + "</ejb-local-ref></web-app>";
        // the web application's local ref is resolved by searching the deployed homes
        lookup(context(null), "Shop", 120);
        // Written only after Shop can be looked up, within 120 one-second retries, so the beans of
        // ejbjobs.jar are deployed by the time this web application's ejb-local-ref, which names
        // only interfaces, is resolved.
        new EjbJarBuilder().classes("WEB-INF/classes/", "jrun.ejb.web").entry("WEB-INF/web.xml", webXml)
            .explode(new File(deployFolder, "ejbweb"));
    }

    /**
     * Deleting the files from the deploy folder is what undeploys them; the web application is a
     * directory, hence the recursive delete.
     */
    @AfterClass
    public static void undeploy() {
        new File(deployFolder, "ejbjobs.jar").delete();
        new File(deployFolder, "ejbbroken.jar").delete();
        delete(new File(deployFolder, "ejbweb"));
    }

    /**
     * Depth first: children go before their folder, since a folder is only deleted once empty.
     * listFiles gives null for a plain or missing file, which ends the recursion.
     */
    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    /**
     * Builds a fresh InitialContext from the server's jndi.properties. A non-null user is sent as
     * both principal and credentials, so context("admin") logs in as admin with password admin;
     * null keeps whatever the file holds.
     */
    static Context context(String user) throws Exception {
        Properties environment = new Properties();
        FileInputStream in = new FileInputStream(new File(deployFolder, "SERVER-INF/jndi.properties"));
        try {
            environment.load(in);
        } finally {
            in.close();
        }
        if (user != null) {
            environment.put(Context.SECURITY_PRINCIPAL, user);
            environment.put(Context.SECURITY_CREDENTIALS, user);
        }
        return new InitialContext(environment);
    }

    /**
     * Retries a failed lookup once a second and rethrows the last NamingException after seconds +
     * 1 tries; with seconds 120 that is 121 tries over about two minutes. A success on any try
     * returns at once.
     */
    static Object lookup(Context context, String name, int seconds) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return context.lookup(name);
            } catch (NamingException e) {
                if (i >= seconds)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * narrow turns the object the naming service returned into the given home type, as RMI-IIOP
     * stubs need before a cast; each call opens a new anonymous context.
     */
    static EJBHome home(String name, Class type) throws Exception {
        return (EJBHome) PortableRemoteObject.narrow(context(null).lookup(name), type);
    }

    @Test
    public void deploysTheJarAndLogsEachBean() throws Exception {
        String[] beans = { "Hello", "RunAs", "Cart", "Shop", "Account", "Product", "PurchaseOrder", "Item", "Listener" };
        // The trailing space in the searched text makes the bean name end there, so one bean's
        // name cannot be matched as the start of a longer one.
        for (int i = 0; i < beans.length; i++)
            assertTrue(beans[i], TestServer.getOutput().indexOf("Deploying enterprise bean " + beans[i] + " ") >= 0);
        assertTrue(context(null).lookup("Hello") instanceof HelloHome);
    }

    @Test
    public void callsAStatelessBeanAndPassesItsExceptions() throws Exception {
        Hello hello = ((HelloHome) home("Hello", HelloHome.class)).create();
        assertEquals("Hello you", hello.hello("you"));
        try {
            // fail(true) raises the declared application exception, which reaches the client as
            // itself, carrying its message.
            hello.fail(true);
            fail();
        } catch (HelloException expected) {
            assertEquals("declared", expected.getMessage());
        }
        try {
            // fail(false) raises an undeclared exception, which the container hands back as a
            // RemoteException.
            hello.fail(false);
            fail();
        } catch (RemoteException expected) {
        }
        // The same reference still answers after the system exception.
        assertEquals("Hello again", hello.hello("again"));
    }

    @Test
    public void keepsPassivatesAndRemovesAStatefulSession() throws Exception {
        CartHome home = (CartHome) home("Cart", CartHome.class);
        // Two carts are made so the server has one it can passivate; the loop waits up to 40
        // seconds for second to report a passivation.
        Cart first = home.create("ann");
        first.add("pen");
        first.add("ink");
        Cart second = home.create("bob");
        second.add("paper");
        for (int i = 0; i < 40 && second.passivations() == 0; i++)
            Thread.sleep(1000);
        assertTrue(second.passivations() > 0);
        // first keeps its items and owner across whatever passivation happened.
        assertEquals(Arrays.asList(new String[] { "pen", "ink" }), first.items());
        assertEquals("ann", first.owner());

        // Handles are serialized and read back, as a client storing them would do, and must still
        // reach the same cart and its home.
        Handle handle = (Handle) roundTrip(first.getHandle());
        assertEquals("ann", ((Cart) PortableRemoteObject.narrow(handle.getEJBObject(), Cart.class)).owner());
        HomeHandle homeHandle = (HomeHandle) roundTrip(home.getHomeHandle());
        assertEquals("cid", ((CartHome) homeHandle.getEJBHome()).create("cid").owner());

        // After remove, a call on the stale reference gives NoSuchObjectException.
        first.remove();
        try {
            first.items();
            fail();
        } catch (NoSuchObjectException expected) {
        }
    }

    /**
     * A deep copy through Java serialization; closing the stream flushes it before its bytes are
     * taken.
     */
    static Object roundTrip(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void storesABeanManagedEntity() throws Exception {
        AccountHome home = (AccountHome) home("Account", AccountHome.class);
        // 10 plus a deposit of 5 gives 15, read back through a fresh finder call to show it was
        // stored.
        Account account = home.create("a1", 10);
        assertEquals(15, account.deposit(5));
        assertEquals(15, home.findByPrimaryKey("a1").balance());
        try {
            // The key a1 is already taken, so a second create fails; remove then makes the finder
            // throw ObjectNotFoundException.
            home.create("a1", 1);
            fail();
        } catch (DuplicateKeyException expected) {
        }
        account.remove();
        try {
            home.findByPrimaryKey("a1");
            fail();
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void storesContainerManagedEntitiesWithRelationshipsAndQueries() throws Exception {
        ProductHome products = (ProductHome) home("Product", ProductHome.class);
        // The price is 3 at create, then set to 4, which a new lookup must see.
        Product pen = products.create("p1", "pen", 3);
        pen.setPrice(4);
        assertEquals(4, products.findByPrimaryKey("p1").getPrice());

        Shop shop = ((ShopHome) home("Shop", ShopHome.class)).create();
        assertEquals("pen", shop.productName("p1"));
        // Order 1 gets items 100, 101 and 102 (id × 100 + index) with quantities 1, 2 and 3.
        // products passes quantity 1 to its select, so pen, the only item of quantity 1, is the
        // expected answer.
        shop.order(new Integer(1), "ann", new String[] { "pen", "ink", "glue" }, 0);
        assertEquals(3, shop.itemCount(new Integer(1)));
        assertEquals(Arrays.asList(new Object[] { new Integer(1) }), shop.ordersOf("ann"));
        assertEquals(Arrays.asList(new String[] { "pen" }), shop.productsOf("ann"));
    }

    @Test
    public void selectsOneRelatedEntityThroughThePoolOfItsBean() throws Exception {
        Shop shop = ((ShopHome) home("Shop", ShopHome.class)).create();
        // Order 20 makes items 2000 and 2001, and the loop asks for them by turns, ten times each.
        shop.order(new Integer(20), "dan", new String[] { "pen", "ink" }, 0);
        int made = 0;
        for (int i = 0; i < 20; i++)
            made += shop.selectItem(new Integer(2000 + i % 2));
        // selectItem returns how many ItemBean instances were made during each select; fewer than
        // three over twenty selects means the select reuses pooled instances instead of making one
        // each time.
        assertTrue("item beans made: " + made, made < 3);
    }

    @Test
    public void commitsOrRollsBackContainerManagedTransactions() throws Exception {
        Shop shop = ((ShopHome) home("Shop", ShopHome.class)).create();
        // Outcome 0 returns normally and the order commits.
        shop.order(new Integer(10), "cid", new String[] { "pen" }, 0);
        assertTrue(shop.exists(new Integer(10)));
        try {
            // Outcome 1 throws a system exception, which reaches the client as RemoteException and
            // rolls back the order with its items.
            shop.order(new Integer(11), "cid", new String[] { "pen" }, 1);
            fail();
        } catch (RemoteException expected) {
        }
        assertFalse(shop.exists(new Integer(11)));
        // Outcome 2 returns normally after setRollbackOnly: no exception is seen, yet order 12 is
        // still not stored.
        shop.order(new Integer(12), "cid", new String[] { "pen" }, 2);
        assertFalse(shop.exists(new Integer(12)));
    }

    @Test
    public void appliesTransactionAttributesAndPoolsStatelessInstances() throws Exception {
        Hello hello = ((HelloHome) home("Hello", HelloHome.class)).create();
        try {
            // mandatory requires a transaction from its caller, and this client has none.
            hello.mandatory();
            fail();
        } catch (TransactionRequiredException expected) {
        }
        assertTrue(hello.outsideTransaction());
        // The instance count must not grow over five more calls, showing that stateless instances
        // are reused.
        int instances = hello.instances();
        for (int i = 0; i < 5; i++)
            hello.hello("again");
        assertEquals(instances, hello.instances());
    }

    @Test
    public void refusesCallersWithoutTheRoleAndAppliesRunAs() throws Exception {
        // Each context logs in under its own name, and caller reports that name back.
        Context guest = context("guest");
        Hello asGuest = ((HelloHome) PortableRemoteObject.narrow(guest.lookup("Hello"), HelloHome.class)).create();
        assertEquals("guest", asGuest.caller());
        try {
            asGuest.secret();
            fail();
        } catch (AccessException expected) {
        }
        Context admin = context("admin");
        Hello asAdmin = ((HelloHome) PortableRemoteObject.narrow(admin.lookup("Hello"), HelloHome.class)).create();
        assertEquals("secret", asAdmin.secret());
        // RunAs is looked up through the guest context and still gets into secretAs, through the
        // identity its bean runs as.
        Hello runAs = ((HelloHome) PortableRemoteObject.narrow(guest.lookup("RunAs"), HelloHome.class)).create();
        assertEquals("secret", runAs.secretAs());
    }

    /**
     * Calls the servlet on port 8100 up to 60 times, a second apart, taking an IOException to mean
     * not yet deployed. If no try succeeds it returns null, which then fails the caller's
     * assertEquals.
     */
    static String hello(String query) throws Exception {
        String answer = null;
        for (int i = 0; i < 60 && answer == null; i++) {
            try {
                answer = new String(new URL("http://127.0.0.1:8100/ejbweb/hello?" + query).openStream()
                    .readAllBytes(), "UTF-8");
            } catch (java.io.IOException notYetDeployed) {
                Thread.sleep(1000);
            }
        }
        return answer;
    }

    @Test
    public void aServletCallsABeanThroughItsLocalInterfaces() throws Exception {
        assertEquals("Hello servlet", hello("name=servlet"));
    }

    @Test
    public void aServletFindsALocalHomeByItsInterfaceWithoutJndiNameOrLink() throws Exception {
        // The ref query names the env entry of the ejb-local-ref, which carries only the local
        // interfaces.
        assertEquals("Hello ref", hello("name=ref&ref=java:comp/env/ejb/Hello"));
    }

    @Test
    public void aMessageDrivenBeanReceivesAMessage() throws Exception {
        Context context = context(null);
        QueueConnection connection = ((QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory"))
            .createQueueConnection();
        try {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Success is seen only as an Account keyed by the message text, which waitForAccount
            // polls for.
            session.createSender((Queue) context.lookup("jms/queue/SampleQueue"))
                .send(session.createTextMessage("from-mdb"));
        } finally {
            connection.close();
        }
        waitForAccount("from-mdb");
    }

    /**
     * Counts occurrences, overlaps included, since the search resumes one past each hit:
     * count("aaa", "aa") finds 0, then 1, and gives 2.
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    /**
     * Polls the server output for up to 120 seconds until part appears times times, then asserts
     * the exact count, so more occurrences than expected fail too.
     */
    static void waitForOutput(String part, int times) throws Exception {
        for (int i = 0; i < 120 && count(TestServer.getOutput(), part) < times; i++)
            Thread.sleep(1000);
        assertEquals(times, count(TestServer.getOutput(), part));
    }

    static void publish(String text) throws Exception {
        Context context = context(null);
        TopicConnection connection = ((TopicConnectionFactory) context.lookup("jms/TopicConnectionFactory"))
            .createTopicConnection();
        try {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createPublisher((Topic) context.lookup("jms/topic/SampleTopic"))
                .publish(session.createTextMessage(text));
        } finally {
            connection.close();
        }
    }

    /**
     * Polls for the Account keyed by name up to 31 times, a second apart. Once found, its balance
     * must be 1; any finder exception other than ObjectNotFoundException fails at once.
     */
    static void waitForAccount(String name) throws Exception {
        AccountHome accounts = (AccountHome) home("Account", AccountHome.class);
        for (int i = 0; ; i++) {
            try {
                assertEquals(1, accounts.findByPrimaryKey(name).balance());
                return;
            } catch (ObjectNotFoundException notYet) {
                if (i >= 30)
                    throw notYet;
                Thread.sleep(1000);
            }
        }
    }

    @Test
    public void aDurableMessageDrivenBeanGetsWhatWasPublishedWhileItWasDown() throws Exception {
        // A second jar, holding only a message-driven bean named Durable on a durable topic
        // subscription.
        String ejbJar = "<ejb-jar><enterprise-beans><message-driven><ejb-name>Durable</ejb-name>"
            + "<ejb-class>jrun.ejb.beans.ListenerBean</ejb-class><transaction-type>Container</transaction-type>"
            + "<message-driven-destination><destination-type>javax.jms.Topic</destination-type>"
            + "<subscription-durability>Durable</subscription-durability></message-driven-destination>"
            + "<resource-ref><res-ref-name>jms/Factory</res-ref-name>"
            + "<res-type>javax.jms.TopicConnectionFactory</res-type><res-auth>Application</res-auth></resource-ref>"
            + "<resource-env-ref><resource-env-ref-name>jms/Topic</resource-env-ref-name>"
            + "<resource-env-ref-type>javax.jms.Topic</resource-env-ref-type></resource-env-ref>"
            + "</message-driven></enterprise-beans></ejb-jar>";
        // The client ID ejbjobs names the owner of the subscription; the cleanup at the end of the
        // test reuses it.
        String jrunEjbJar = "<jrun-ejb-jar><enterprise-beans><message-driven><ejb-name>Durable</ejb-name>"
            + "<client-i-d>ejbjobs</client-i-d>"
            + "<resource-ref><res-ref-name>jms/Factory</res-ref-name><jndi-name>jms/TopicConnectionFactory</jndi-name></resource-ref>"
            + "<resource-env-ref><resource-env-ref-name>jms/Topic</resource-env-ref-name><jndi-name>jms/topic/SampleTopic</jndi-name></resource-env-ref>"
            + "</message-driven></enterprise-beans></jrun-ejb-jar>";
        EjbJarBuilder jar = new EjbJarBuilder().classes("", "jrun.ejb.beans")
            .entry("META-INF/ejb-jar.xml", ejbJar).entry("META-INF/jrun-ejb-jar.xml", jrunEjbJar);
        File file = new File(deployFolder, "ejbdurable.jar");
        try {
            jar.write(file);
            // The first deployment shows in the output, and a message published while the bean is
            // up must arrive.
            waitForOutput("Deploying enterprise bean Durable ", 1);
            publish("durable-up");
            waitForAccount("durable-up");
            // Undeploy, publish while no bean listens, then redeploy the same jar; durable-down
            // must still arrive, held for the bean by its durable subscription.
            file.delete();
            waitForOutput("Unregistering enterprise bean Durable", 1);
            publish("durable-down");
            jar.write(file);
            waitForOutput("Deploying enterprise bean Durable ", 2);
            waitForAccount("durable-down");
        } finally {
            file.delete();
        }
        // Waits for the second undeploy, so the bean's own connection is gone before a new one
        // takes client ID ejbjobs.
        waitForOutput("Unregistering enterprise bean Durable", 2);
        TopicConnection connection = ((TopicConnectionFactory) context(null).lookup("jms/TopicConnectionFactory"))
            .createTopicConnection();
        // JMS requires the client ID to be set before the connection is otherwise used;
        // unsubscribe then deletes the durable subscription Durable, so it stops collecting
        // messages.
        connection.setClientID("ejbjobs");
        connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).unsubscribe("Durable");
        connection.close();
    }

    @Test
    public void aPoolBuiltWithoutAContainerChecksWithoutFailing() {
        // A SimpleInstancePool with no container around it; run must return without throwing.
        new SimpleInstancePool().run();
    }

    @Test
    public void reportsABrokenJarAndDoesNotDeployIt() throws Exception {
        // Waits up to 60 seconds for the server to mention the broken jar before checking how the
        // jar was reported.
        for (int i = 0; i < 60 && TestServer.getOutput().indexOf("ejbbroken.jar") < 0; i++)
            Thread.sleep(1000);
        assertTrue(TestServer.getOutput().indexOf("Could not deploy the EJB jar") >= 0);
        try {
            context(null).lookup("Broken");
            fail();
        } catch (NamingException expected) {
        }
    }
}
