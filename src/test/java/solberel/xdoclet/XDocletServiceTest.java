/*
 * Starts the shared test server and saves two tagged sources into the xdoclet-ejb and xdoclet-war
 * folders under the deploy folder's SERVER-INF. It then waits through Modules.await until
 * /xdoclet-war/ping gives "pong", and opens the built jar to look for its descriptor and a
 * generated class. The finally block removes the sources and both built modules even when an
 * assertion fails.
 */
package solberel.xdoclet;

import java.io.File;
import java.io.FileWriter;
import java.util.zip.ZipFile;

import jrun.deployment.Modules;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The XDoclet service of a running server: tagged sources saved into its watched folders are
 * built by lib/xdoclet.xml into modules of the deploy folder, which the deployer then deploys.
 */
public class XDocletServiceTest {

    /**
     * Makes any missing parent folders first, because the sources go into an xd package folder
     * that may not exist yet.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /**
     * Deletes children first, because File.delete() fails on a folder that is not empty;
     * listFiles() gives null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    @Test
    public void buildsAnEJBJarAndAWebApplicationFromTaggedSources() throws Exception {
        TestServer.start();
        File serverInf = new File(Modules.deployFolder(), "SERVER-INF");
        File jar = new File(Modules.deployFolder(), "xdoclet-ejb.jar");
        File war = new File(Modules.deployFolder(), "xdoclet-war.war");
        try {
            write(new File(serverInf, "xdoclet-ejb/xd/TimeBean.java"), "package xd;\n"
                + "/** @ejb.bean name=\"Time\" type=\"Stateless\" view-type=\"remote\" */\n"
                + "public class TimeBean implements javax.ejb.SessionBean {\n"
                + "  /** @ejb.interface-method */ public long now() { return System.currentTimeMillis(); }\n"
                + "  /** @ejb.create-method */ public void ejbCreate() {}\n"
                + "  public void ejbActivate() {} public void ejbPassivate() {} public void ejbRemove() {}\n"
                + "  public void setSessionContext(javax.ejb.SessionContext c) {}\n}\n");
            write(new File(serverInf, "xdoclet-war/xd/PingServlet.java"), "package xd;\n"
                + "/** @web.servlet name=\"ping\"\n * @web.servlet-mapping url-pattern=\"/ping\" */\n"
                + "public class PingServlet extends javax.servlet.http.HttpServlet {\n"
                + "  protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)\n"
                + "      throws java.io.IOException { r.getWriter().print(\"pong\"); }\n}\n");
            // The jar is checked only after this wait, with no wait of its own.
            assertEquals("pong", Modules.await("/xdoclet-war/ping", "pong"));
            assertTrue(jar.exists());
            ZipFile built = new ZipFile(jar);
            assertNotNull(built.getEntry("META-INF/ejb-jar.xml"));
            // TimeHome is not among the written sources, so finding it shows the home interface
            // was generated from the tags and compiled.
            assertNotNull(built.getEntry("xd/TimeHome.class"));
            built.close();
        } finally {
            // Only the xd package folders are removed; their xdoclet-ejb and xdoclet-war parents
            // stay.
            delete(new File(serverInf, "xdoclet-ejb/xd"));
            delete(new File(serverInf, "xdoclet-war/xd"));
            jar.delete();
            war.delete();
        }
    }
}
