/*
 * Builds a fake 3.1 installation and a minimal new server home under target/migration, runs
 * JRun31Migration once for the whole class in a separate JVM, then checks the resulting files, the
 * report page and the converted settings. The new home gets only a copy of servers.xml and a
 * template.zip made from the real default server's SERVER-INF, from which the migration lays out
 * s1. The console output is kept in a static field so both tests can assert on it.
 */
package solberel.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jrun.security.JRunCrypterImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * JRun31Migration turns the configuration folder of a 3.1 installation (made here) into a new
 * server of a new server home, with its report page; the settings map onto the new files.
 */
public class JRun31MigrationTest {

    private static File old;
    private static File root;
    private static String console;

    /**
     * Creates missing parent folders first, so callers can write deep paths in one call.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /**
     * Read as ISO-8859-1 so every byte maps to one char and decoding never fails before the
     * indexOf and matches checks.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @BeforeClass
    public static void migrate() throws Exception {
        File target = new File(TestServer.getRootDirectory(), "target/migration");
        // Removes output of an earlier run, so leftover files cannot make the existence checks
        // pass.
        new ProcessBuilder(new String[] {"rm", "-rf", target.getPath()}).start().waitFor();
        old = new File(target, "old");
        String s1 = new File(old, "servers/s1").getPath();
        // Lists two servers, s1 and admin, each path ending in a slash; the tests expect s1
        // migrated and admin skipped with a report line.
        write(new File(old, "lib/jvms.properties"), "s1=" + s1 + "/\nadmin=" + old + "/servers/admin/\n");
        write(new File(old, "lib/global.properties"), "servlet.webapps=\n");
        // Two users, a group of both, a role mixing that group with another name, and a role
        // holding only "*"; the tests expect the group expanded into role members and the "*"-only
        // role dropped.
        write(new File(old, "lib/users.properties"), "user.alice=apw\nuser.bob=bpw\ngroup.staff=alice,bob\n"
            + "role.manager=staff,carol\nrole.anyone=*\n");
        // Ports 8200 and 51010 are expected on WebService and ProxyService; the orders data source
        // has pooling=false, expected as disable-pooling true, and cache, which the report lists
        // as not migrated.
        write(new File(s1, "local.properties"), "web.endpoint.main.port=8200\njcp.endpoint.main.port=51010\n"
            + "jdbc.orders.driver=org.h2.Driver\njdbc.orders.url=jdbc:h2:mem:orders\njdbc.orders.param.user=sa\n"
            + "jdbc.orders.param.password=pw\njdbc.orders.param.pooling=false\njdbc.orders.param.cache=9\n"
            + "servlet.webapps=shop\nshop.rootdir=" + s1 + "/shop\nwebapp.mapping./store=shop\n");
        write(new File(s1, "shop/index.html"), "<p>shop</p>\n");
        write(new File(s1, "shop/WEB-INF/web.xml"), "<web-app/>\n");
        // Session data under WEB-INF/sessions is expected to be left out of the copy.
        write(new File(s1, "shop/WEB-INF/sessions/x.ser"), "x");
        write(new File(s1, "lib/extra.txt"), "extra\n");
        // beans.jar is named in deploy.properties and is expected at the root of the new server.
        write(new File(s1, "deploy/deploy.properties"), "ejipt.ejbJars=beans.jar\n");
        write(new File(s1, "deploy/beans.jar"), "jar\n");
        write(new File(old, "servers/lib/shared.txt"), "shared\n");
        write(new File(old, "servers/admin/local.properties"), "web.endpoint.main.port=8000\n");

        // the new server home: the server list and the template of a server
        root = new File(target, "new");
        File home = TestServer.getRootDirectory();
        write(new File(root, "lib/servers.xml"), read(new File(home, "lib/servers.xml")));
        new File(root, "servers").mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "servers/template.zip")));
        // Only the plain files of SERVER-INF go into the template, each under a SERVER-INF/ entry;
        // subfolders are skipped.
        File[] files = new File(home, "servers/default/SERVER-INF").listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                zip.putNextEntry(new ZipEntry("SERVER-INF/" + files[i].getName()));
                zip.write(Files.readAllBytes(files[i].toPath()));
            }
        }
        zip.close();

        // Runs with jrun.dir pointing at the new home, the built classes and libraries on the
        // class path, and jdk.internal.loader exported to class path code.
        ProcessBuilder pb = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
            "--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED", "-Djrun.dir=" + root,
            "-cp", home + "/target/classes:" + home + "/target/lib/*", "solberel.migration.JRun31Migration", old.getPath()});
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // All output is read before waiting, so the child never blocks on a full pipe;
        // readAllBytes returns only once the child closes its output.
        console = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        // False only if the child is still running after 120 seconds; its exit status is not
        // checked.
        assertTrue(console, p.waitFor(120, TimeUnit.SECONDS));
    }

    @Test
    public void convertsTheInstallationIntoANewServerAndReports() throws Exception {
        // The expected text ends with a space after the dots.
        assertTrue(console, console.indexOf("Migrating server s1... ") >= 0);
        assertTrue(console, console.indexOf("Migration finished.") >= 0);
        File server = new File(root, "servers/s1");
        assertTrue(read(new File(root, "lib/servers.xml")), read(new File(root, "lib/servers.xml")).indexOf("<name>s1</name>") >= 0);
        // The admin server listed in jvms.properties must not be created.
        assertFalse(new File(root, "servers/admin").exists());
        assertTrue(new File(server, "SERVER-INF/jrun.xml").isFile());
        // s1's lib folder is expected under SERVER-INF/lib, and the shared servers/lib folder at
        // the new home's servers/lib.
        assertTrue(new File(server, "SERVER-INF/lib/extra.txt").isFile());
        assertTrue(new File(server, "shop/index.html").isFile());
        assertFalse(new File(server, "shop/WEB-INF/sessions").exists());
        assertTrue(new File(server, "beans.jar").isFile());
        assertTrue(new File(root, "servers/lib/shared.txt").isFile());
        String report = read(new File(root, "migration.html"));
        assertTrue(report, report.indexOf("<h2>Migrating server s1</h2>") >= 0);
        assertTrue(report, report.indexOf("Migration completed on") >= 0);
        assertTrue(report, report.indexOf("The admin server is not migrated.") >= 0);
    }

    @Test
    public void mapsTheSettings() throws Exception {
        File serverInf = new File(root, "servers/s1/SERVER-INF");
        String jrunXml = read(new File(serverInf, "jrun.xml"));
        // (?s) lets .* span lines, and \s* allows line breaks between the service element and its
        // port attribute.
        assertTrue(jrunXml, jrunXml.matches("(?s).*name=\"WebService\">\\s*<attribute name=\"port\">8200<.*"));
        assertTrue(jrunXml, jrunXml.matches("(?s).*name=\"ProxyService\">\\s*<attribute name=\"port\">51010<.*"));
        // The template's file is kept with .old next to the rewritten one.
        assertTrue(new File(serverInf, "jrun.xml.old").isFile());

        String resources = read(new File(serverInf, "jrun-resources.xml"));
        // Cuts out the orders data source, from its dbname to the next closing tag, so these
        // checks cannot match another data source.
        String orders = resources.substring(resources.indexOf("<dbname>orders</dbname>"));
        orders = orders.substring(0, orders.indexOf("</data-source>"));
        assertTrue(orders, orders.indexOf("<jndi-name>jdbc/orders</jndi-name>") >= 0);
        assertTrue(orders, orders.indexOf("<driver>org.h2.Driver</driver>") >= 0);
        assertTrue(orders, orders.indexOf("<url>jdbc:h2:mem:orders</url>") >= 0);
        assertTrue(orders, orders.indexOf("<username>sa</username>") >= 0);
        assertTrue(orders, orders.indexOf("<password>pw</password>") >= 0);
        // pooling=false in the old file is expected inverted as disable-pooling true.
        assertTrue(orders, orders.indexOf("<disable-pooling>true</disable-pooling>") >= 0);
        assertTrue(new File(serverInf, "jrun-resources.xml.old").isFile());
        String report = read(new File(root, "migration.html"));
        // The cache parameter has no counterpart and is expected in the report in map form.
        assertTrue(report, report.indexOf("These settings are not migrated: {cache=9}") >= 0);

        String web = read(new File(root, "servers/s1/shop/WEB-INF/jrun-web.xml"));
        assertTrue(web, web.indexOf("/store") >= 0);

        // the users' passwords are encrypted, those of the template's users too
        String users = read(new File(serverInf, "jrun-users.xml"));
        assertTrue(users, users.indexOf("<encryption>true</encryption>") >= 0);
        // Captures the stored password text right after the user name, which
        // JRunCrypterImpl.matches then checks against the plain password.
        Matcher alice = Pattern.compile("<user-name>alice</user-name>\\s*<password>([^<]+)<").matcher(users);
        assertTrue(users, alice.find() && new JRunCrypterImpl().matches(alice.group(1), "apw"));
        Matcher admin = Pattern.compile("<user-name>admin</user-name>\\s*<password>([^<]+)<").matcher(users);
        // The template's own admin user, password admin, is expected encrypted as well.
        assertTrue(users, admin.find() && new JRunCrypterImpl().matches(admin.group(1), "admin"));
        assertTrue(users, users.matches("(?s).*<role-name>staff</role-name>\\s*<user-name>alice</user-name>\\s*<user-name>bob</user-name>.*"));
        // Role manager is expected to list staff's members alice and bob, then carol, in that
        // order.
        assertTrue(users, users.matches("(?s).*<role-name>manager</role-name>\\s*<user-name>alice</user-name>\\s*<user-name>bob</user-name>\\s*<user-name>carol</user-name>.*"));
        // The role that held only "*" has no element and is named in the report instead.
        assertTrue(users, users.indexOf("<role-name>anyone</role-name>") < 0);
        assertTrue(report, report.indexOf("Role anyone has no user names left and is not migrated.") >= 0);
    }
}
