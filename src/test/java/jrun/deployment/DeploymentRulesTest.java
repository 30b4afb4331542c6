/*
 * Tests the deployer's rules one at a time against the real filter, factories and watched-module
 * classes, with no server running. Archives and folders are built in fresh temporary folders, and
 * one served archive comes from a local HTTP server.
 */
package jrun.deployment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jrun.appclient.ApplicationContainerFactory;
import jrun.connector.J2EEConnectorFactory;
import jrun.ea.EnterpriseApplicationFactory;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.j2ee.J2EEModuleFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the deployer rests on: which entries of the deploy folder it takes, which factory a
 * module's descriptor picks, and what counts as a change to redeploy.
 */
public class DeploymentRulesTest {

    /** Writes an archive holding the given entries, each with its name as content. */
    static File archive(File file, String[] entries) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i++) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i].getBytes());
        }
        out.close();
        return file;
    }

    /**
     * The temporary file is deleted and recreated as a folder, so the folder gets the unique name
     * that createTempFile chose.
     */
    static File folder(String name) throws Exception {
        File dir = File.createTempFile(name, "");
        dir.delete();
        dir.mkdirs();
        dir.deleteOnExit();
        return dir;
    }

    @Test
    public void deployFolderTakesArchivesAndFoldersButNotServerInf() throws Exception {
        File dir = folder("deploy");
        new File(dir, "SERVER-INF").mkdir();
        new File(dir, "exploded").mkdir();
        String[] names = {"a.ear", "b.war", "c.jar", "d.rar", "e.zip", "f.txt", "g.WAR", "exploded", "SERVER-INF"};
        for (int i = 0; i < names.length; i++)
            new File(dir, names[i]).createNewFile();
        // Of the names, f.txt, the upper-case g.WAR and SERVER-INF are all rejected, while the
        // plain folder "exploded" is accepted.
        String[] accepted = dir.list(new DeployDirectoryFilter());
        // File.list gives no order, so the names are sorted before comparing.
        Arrays.sort(accepted);
        assertEquals(Arrays.asList(new String[] {"a.ear", "b.war", "c.jar", "d.rar", "e.zip", "exploded"}),
                     Arrays.asList(accepted));
    }

    @Test
    public void descriptorNotExtensionPicksTheFactory() throws Exception {
        File dir = folder("kinds");
        // Each extension is mismatched on purpose, such as an application descriptor inside a .zip
        // or a client descriptor inside a .ear, so only the descriptor can decide.
        URL ear = archive(new File(dir, "ear.zip"), new String[] {"META-INF/application.xml"}).toURL();
        URL rar = archive(new File(dir, "rar.jar"), new String[] {"META-INF/ra.xml"}).toURL();
        URL client = archive(new File(dir, "client.ear"), new String[] {"META-INF/application-client.xml"}).toURL();
        J2EEModuleFactory[] factories = {new ApplicationContainerFactory(), new EnterpriseApplicationFactory(),
                                         new J2EEConnectorFactory()};
        URL[] modules = {client, ear, rar};
        // Factory f must match module m only when f == m; for example ApplicationContainerFactory
        // at index 0 must accept client.ear and refuse ear.zip and rar.jar.
        for (int f = 0; f < factories.length; f++)
            for (int m = 0; m < modules.length; m++)
                assertEquals(factories[f].getClass() + " on " + modules[m], f == m,
                             factories[f].matchesFingerPrints(modules[m], modules[m]));
    }

    @Test
    public void archiveIsChangedWhenRewrittenOrRemoved() throws Exception {
        File war = archive(new File(folder("watch"), "app.war"), new String[] {"WEB-INF/web.xml"});
        WatchedFile watched = new WatchedFile(war.toURL(), war, null, null, null);
        assertFalse(watched.changed());
        archive(war, new String[] {"WEB-INF/web.xml", "index.html"});
        // The clock is moved forward two seconds because the rewrite may land within the same
        // timestamp tick as the first write.
        war.setLastModified(war.lastModified() + 2000);
        assertTrue(watched.changed());
        war.delete();
        // A removed archive also counts as changed.
        assertTrue(watched.changed());
    }

    @Test
    public void servedArchiveIsChangedWhenItsLastModifiedIs() throws Exception {
        // The time sits in an array so the anonymous handler can see the test change it.
        final long[] modified = {1000000000000L};
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app.war", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().set("Last-Modified", new Date(modified[0]).toGMTString());
                // A length of -1 sends headers only; the watcher needs only Last-Modified.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        http.start();
        try {
            WatchedURL watched = new WatchedURL(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/app.war"),
                                                null, null, null);
            assertFalse(watched.changed());
            // Two seconds are added because the header carries whole seconds, so a smaller step
            // could vanish when it is formatted.
            modified[0] += 2000;
            assertTrue(watched.changed());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void explodedModuleIsChangedOnlyWhenADescriptorIs() throws Exception {
        File dir = folder("open");
        File descriptor = new File(dir, "META-INF/application.xml");
        descriptor.getParentFile().mkdirs();
        descriptor.createNewFile();
        File page = new File(dir, "index.html");
        page.createNewFile();
        // Only the descriptor is given as watched, so the page is not.
        WatchedOpenModule watched = new WatchedOpenModule(dir.toURL(), dir, null, null,
                                                          Arrays.asList(new URL[] {descriptor.toURL()}));
        // Touching a non-descriptor file must not count as a change.
        page.setLastModified(page.lastModified() + 2000);
        assertFalse(watched.changed());
        descriptor.setLastModified(descriptor.lastModified() + 2000);
        assertTrue(watched.changed());
    }

    @Test
    public void descriptorNamingADtdIsReadWithoutTheNetwork() throws Exception {
        File xml = new File(folder("dtd"), "application.xml");
        FileWriter out = new FileWriter(xml);
        // The .invalid domain is reserved and never resolves, so the parse succeeds only if the
        // DTD is not fetched over the network.
        out.write("<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" "
                  + "\"http://dtd.invalid/application_1_3.dtd\"><application><display-name>dtd</display-name></application>");
        out.close();
        ApplicationMetaData application = new ApplicationMetaData();
        application.importXML(xml.toURL());
        assertEquals("dtd", application.getDisplayName());
    }
}
