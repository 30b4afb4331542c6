package solberel.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import solberel.kernel.TestServer;

/**
 * The cluster jobs with two servers on loopback, started the way the README says: a copy of the
 * server home whose "default" has its cluster manager and the session replication of its
 * application turned on by the README's XMLScript commands, and "cluster2", with naming ports of
 * their own. They find each other through the lookup service on 127.0.0.1:4160; both run the
 * default application (web ports 8100 and 8101), and cluster2 its cluster deployer. The last test
 * stops cluster2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {

    /**
     * The naming ports written into each server's jndi.properties. The tests reach each server
     * through them.
     */
    private static final int DEFAULT = 2958;
    private static final int CLUSTER2 = 2959;

    private static File home;
    private static Process first;
    private static Process second;
    /**
     * The console output of each server, searched by waitFor.
     */
    private static StringBuffer firstOut = new StringBuffer();
    private static StringBuffer secondOut = new StringBuffer();

    @BeforeClass
    public static void startTwoServers() throws Exception {
        // The test server in this JVM stops first, leaving the ports to the two launched servers.
        TestServer.stop();
        File root = TestServer.getRootDirectory();
        home = new File(root, "target/cluster-home");
        // The copy is made afresh on each run, so the appends to jndi.properties happen once. The
        // link gives the copy the build's target directory.
        String script = "rm -rf " + home + " && mkdir -p " + home + " && cp -r bin lib servers " + home
            + " && ln -s " + root + "/target " + home + "/target"
            // naming ports of their own, so that no proxy of this test is left to another one
            + " && echo java.naming.provider.url=localhost:" + DEFAULT + " >>" + home
            + "/servers/default/SERVER-INF/jndi.properties"
            + " && echo java.naming.provider.url=localhost:" + CLUSTER2 + " >>" + home
            + "/servers/cluster2/SERVER-INF/jndi.properties"
            + " && java -cp 'target/classes:target/lib/*' solberel.xml.XMLScript -i " + home
            + "/servers/default/SERVER-INF/jrun.xml"
            + " -s '//service[@name=\"ClusterManager\"]/attribute[@name=\"enabled\"]/text()' true"
            + " && java -cp 'target/classes:target/lib/*' solberel.xml.XMLScript -i " + home
            + "/servers/default/default-app/WEB-INF/jrun-web.xml -s '//replication-config/active/text()' true";
        // sh runs the chain, which stops at the first failing command. Any exit code but 0 fails
        // the setup.
        assertEquals(0, new ProcessBuilder(new String[] {"sh", "-c", script}).directory(root)
                     .inheritIO().start().waitFor());
        // default is fully started before cluster2. Both brokers and both naming managers must
        // then have found each other before any test runs.
        first = TestServer.launch(home, new String[] {"-start", "default"}, firstOut);
        TestServer.waitForStart(first, firstOut);
        second = TestServer.launch(home, new String[] {"-start", "cluster2"}, secondOut);
        TestServer.waitForStart(second, secondOut);
        waitFor(firstOut, "JRunRMIBroker: peer added on server cluster2");
        waitFor(secondOut, "JRunRMIBroker: peer added on server default");
        waitFor(firstOut, "JNDIContextManager: peer added on server cluster2");
        waitFor(secondOut, "JNDIContextManager: peer added on server default");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // cluster2 goes first. After the last test it has already ended, and destroying an ended
        // process does nothing.
        stop(second);
        stop(first);
    }

    private static void stop(Process p) throws Exception {
        if (p != null) {
            p.destroy();
            // Waits at most a minute, and does not fail if the process is still alive.
            p.waitFor(60, TimeUnit.SECONDS);
        }
    }

    /**
     * Waits until the server has logged the text. A message logged while the server's log handlers
     * start is buffered, and the first handler that logs next takes it, so it may reach the event
     * log and not the console.
     */
    private static void waitFor(StringBuffer out, String text) throws Exception {
        // The server's event log, named after the server, is searched as well as the console. Both
        // are checked every 200 ms for up to a minute, and a timeout fails with the console
        // output.
        File log = new File(home, "logs/" + (out == firstOut ? "default" : "cluster2") + "-event.log");
        long end = System.currentTimeMillis() + 60000;
        while (out.indexOf(text) < 0
               && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains(text))) {
            assertTrue(out.toString(), System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * A new context on the given naming port for each call.
     */
    private static Context naming(int port) throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:" + port);
        return new InitialContext(env);
    }

    /** The names of the servers of the peers of the RMI broker found through the naming port. */
    private static ArrayList peerNames(int port) throws Exception {
        // The list includes the broker's own server, so two servers give two names.
        ArrayList peers = ((ClusterableService)naming(port).lookup("service/JRunRMIBroker")).getPeers();
        ArrayList names = new ArrayList();
        for (int i = 0; i < peers.size(); i++) {
            names.add(((ClusterableService)peers.get(i)).getRemoteServerName());
        }
        return names;
    }

    /**
     * Methods run by name, so the leading letter sets the order. zCall... must come last because
     * it stops cluster2.
     */
    @Test
    public void bBoundNameIsFoundFromThePeer() throws Exception {
        naming(DEFAULT).rebind("clusterTestName", "bound through default");
        assertEquals("bound through default", naming(CLUSTER2).lookup("clusterTestName"));
        // rebind through the other server replaces the value, and unbind through either server
        // removes it on both.
        naming(CLUSTER2).rebind("clusterTestName", "bound through cluster2");
        assertEquals("bound through cluster2", naming(DEFAULT).lookup("clusterTestName"));
        naming(DEFAULT).unbind("clusterTestName");
        try {
            naming(CLUSTER2).lookup("clusterTestName");
            assertTrue("unbound on both", false);
        } catch (javax.naming.NameNotFoundException e) {
        }
    }

    @Test
    public void aServersListEachOtherAsPeers() throws Exception {
        ArrayList names = peerNames(DEFAULT);
        assertEquals(names.toString(), 2, names.size());
        assertTrue(names.toString(), names.contains("default") && names.contains("cluster2"));
        names = peerNames(CLUSTER2);
        assertEquals(names.toString(), 2, names.size());
        assertTrue(names.toString(), names.contains("default") && names.contains("cluster2"));
    }

    /** What the default application's sample servlet answers, with the cookie sent if any. */
    private static String hello(int port, String cookie, String[] setCookie) throws Exception {
        // The cookie goes as given. setCookie, if given, receives the answer's Set-Cookie in its
        // first element. The body is read as ISO-8859-1, one char per byte.
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/hello").openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        String body = new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
        if (setCookie != null) {
            setCookie[0] = c.getHeaderField("Set-Cookie");
        }
        return body;
    }

    @Test
    public void cSessionSetThroughOneIsReadThroughTheOther() throws Exception {
        // Session replication finds its peers on its own, so this test waits for it as well.
        waitFor(firstOut, "SessionReplicationService: peer added on server cluster2");
        waitFor(secondOut, "SessionReplicationService: peer added on server default");
        String[] setCookie = new String[1];
        // the servlet counts the requests of a session in a session attribute
        assertTrue(hello(8100, null, setCookie).indexOf("count: 1\n") >= 0);
        String cookie = setCookie[0].substring(0, setCookie[0].indexOf(';'));
        // a session is sent to the peers once the answer is out; until it is there, the peer
        // answers with a new session of its own
        String body;
        long end = System.currentTimeMillis() + 60000;
        // Any count but 1 or 2, or a minute passing, fails the test.
        while ((body = hello(8101, cookie, null)).indexOf("count: 2\n") < 0) {
            assertTrue(body, body.indexOf("count: 1\n") >= 0 && System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        // Count 2 was set on cluster2. The pause lets it travel back to default before the next
        // request there, which then counts 3.
        Thread.sleep(1000);
        body = hello(8100, cookie, null);
        assertTrue(body, body.indexOf("count: 3\n") >= 0);
    }

    /** The page at the path of the web port, or null while there is none. */
    private static String page(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
        // A port that accepts but never answers fails after 30 seconds instead of blocking the
        // wait.
        c.setReadTimeout(30000);
        return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), "ISO-8859-1") : null;
    }

    private static String waitForPage(int port, String path) throws Exception {
        // Up to 90 seconds, checked every half second.
        long end = System.currentTimeMillis() + 90000;
        String page;
        while ((page = page(port, path)) == null) {
            assertTrue(path + " on " + port, System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        return page;
    }

    @Test
    public void dModuleDroppedIntoTheClusterFolderIsDeployedOnBoth() throws Exception {
        // The archive is written outside the cluster folder and moved in by rename, so the folder
        // never holds a half-written file. renameTo reports failure by returning false.
        File war = new File(home, "clustered.war");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
        zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        zip.write("<web-app><display-name>clustered</display-name></web-app>".getBytes("ISO-8859-1"));
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("deployed through the cluster".getBytes("ISO-8859-1"));
        zip.close();
        assertTrue(war.renameTo(new File(home, "servers/cluster2/SERVER-INF/cluster/clustered.war")));
        // Dropped into cluster2's folder, the module appears on cluster2 first and reaches default
        // through the cluster.
        assertEquals("deployed through the cluster", waitForPage(8101, "/clustered/index.html"));
        assertEquals("deployed through the cluster", waitForPage(8100, "/clustered/index.html"));
        // the deployers look at the module's URL every 5 seconds, and the port still serves after
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            assertEquals("deployed through the cluster", page(8101, "/clustered/index.html"));
            Thread.sleep(1000);
        }
    }

    @Test
    public void eSecurityContextsArePassedToThePeerOnJoin() throws Exception {
        String lost = "Could not pass the security context";
        assertTrue(firstOut.toString(), firstOut.indexOf(lost) < 0);
        assertTrue(secondOut.toString(), secondOut.indexOf(lost) < 0);
    }

    @Test
    public void zCallFailsOverAndThePeerIsRemovedWhenItsServerStops() throws Exception {
        Context context = naming(CLUSTER2);
        // The binding made through cluster2 is seen on default as well, so default can answer
        // after cluster2 stops.
        context.rebind("failoverName", "on both");
        // the first call brings back the services that cluster2 knows: default's too
        assertEquals("on both", context.lookup("failoverName"));
        second.destroy();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        // The same context now fails over to default's naming service.
        assertEquals("on both", context.lookup("failoverName"));

        waitFor(firstOut, "Cluster peer JRunRMIBroker removed");
        ArrayList names = peerNames(DEFAULT);
        // Once cluster2's peer is removed, default's broker lists only itself.
        assertEquals(names.toString(), 1, names.size());
        assertEquals("default", names.get(0));
    }
}
