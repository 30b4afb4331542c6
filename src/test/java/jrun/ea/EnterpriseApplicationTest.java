/*
 * Builds an ejb-jar, a war and a client jar in a private temporary folder, packs them into one ear
 * and drops only the ear into the deploy folder of the shared server. The tests then wait for the
 * web module to answer through the bean, and run AppClientRunner as a separate JVM on the same
 * ear. Deleting the ear afterwards undeploys it.
 */
package jrun.ea;

import java.io.File;

import jrun.deployment.Modules;

import solberel.kernel.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An enterprise application with an EJB, a web and a client module, dropped into the deploy
 * folder of a running server: its web module calls its EJB, and AppClientRunner runs its client
 * against the server.
 */
public class EnterpriseApplicationTest {

    /**
     * The ear is shared by the setup, which writes it, and the teardown, which deletes it.
     */
    static File ear;

    /**
     * The ejb-link names the bean "Greeter" from the ejb-jar descriptor; the same reference is put
     * in both the web and the client descriptor.
     */
    static final String EJB_REF = "<ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type>"
        + "<home>jrun.ea.GreeterHome</home><remote>jrun.ea.Greeter</remote><ejb-link>Greeter</ejb-link></ejb-ref>";

    @BeforeClass
    public static void deploy() throws Exception {
        TestServer.start();
        // The modules are built outside the deploy folder so the deployer never sees them as
        // separate modules.
        File folder = File.createTempFile("greeter", "");
        folder.delete();
        folder.mkdirs();
        File ejb = Modules.archive(new File(folder, "greeter-ejb.jar"), Modules.join(Modules.classes("",
            new Class[] {Greeter.class, GreeterHome.class, GreeterBean.class}), new Object[] {
            "META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><session><ejb-name>Greeter</ejb-name>"
                + "<home>jrun.ea.GreeterHome</home><remote>jrun.ea.Greeter</remote><ejb-class>jrun.ea.GreeterBean</ejb-class>"
                + "<session-type>Stateless</session-type><transaction-type>Container</transaction-type></session>"
                + "</enterprise-beans></ejb-jar>"}));
        File war = Modules.archive(new File(folder, "greeter-web.war"), Modules.join(Modules.classes("WEB-INF/classes/",
            new Class[] {GreeterServlet.class}), new Object[] {
            "WEB-INF/web.xml", "<web-app><servlet><servlet-name>greet</servlet-name><servlet-class>jrun.ea.GreeterServlet"
                + "</servlet-class></servlet><servlet-mapping><servlet-name>greet</servlet-name><url-pattern>/greet</url-pattern>"
                + "</servlet-mapping>" + EJB_REF + "</web-app>"}));
        // The client runner copies the client module under /tmp by its name, which must not meet
        // another test run's.
        String clientName = folder.getName() + "-client.jar";
        // The client jar carries only the interfaces and the client class, not the bean, and its
        // manifest names the main class.
        File client = Modules.archive(new File(folder, clientName), Modules.join(Modules.classes("",
            new Class[] {GreeterClient.class, Greeter.class, GreeterHome.class}), new Object[] {
            "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: jrun.ea.GreeterClient\n",
            "META-INF/application-client.xml", "<application-client><display-name>greeter-client</display-name>"
                + EJB_REF + "</application-client>",
            "META-INF/jrun-application-client.xml", "<jrun-application-client></jrun-application-client>"}));
        // The module names in application.xml must match the entry names below, or the ear cannot
        // find its modules.
        ear = Modules.archive(new File(Modules.deployFolder(), "greeter.ear"), new Object[] {
            "META-INF/application.xml", "<application><display-name>greeter</display-name>"
                + "<module><ejb>greeter-ejb.jar</ejb></module><module><java>" + clientName + "</java></module>"
                + "<module><web><web-uri>greeter-web.war</web-uri><context-root>/greeter</context-root></web></module>"
                + "</application>",
            "greeter-ejb.jar", Modules.read(ejb.toURL().openStream()),
            "greeter-web.war", Modules.read(war.toURL().openStream()),
            clientName, Modules.read(client.toURL().openStream())});
    }

    @AfterClass
    public static void undeploy() {
        // Deleting the ear from the deploy folder is what undeploys it.
        ear.delete();
    }

    @Test
    public void webModuleCallsTheEJBModule() throws Exception {
        assertEquals("Hello ear", Modules.await("/greeter/greet?name=ear", "Hello ear"));
    }

    @Test
    public void appClientRunnerRunsTheClientModuleAgainstTheServer() throws Exception {
        // Waits for the ear to be deployed first, since the client needs the bean bound.
        assertEquals("Hello ear", Modules.await("/greeter/greet?name=ear", "Hello ear"));
        File home = TestServer.getRootDirectory();
        // The final argument "appclient" becomes the name greeted, because GreeterClient uses its
        // last argument.
        ProcessBuilder runner = new ProcessBuilder(new String[] {"java", "--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED",
            "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true", "-Djrun.appclient.home=" + home, "-cp", home + "/target/classes:" + home + "/target/lib/*",
            "jrun.appclient.AppClientRunner", "-client", ear.getPath(), "appclient"});
        // Errors are merged into the output so a failure shows up in the assertion message.
        runner.redirectErrorStream(true);
        Process process = runner.start();
        // All output is read before waitFor, so a full pipe cannot block the child process.
        String output = new String(Modules.read(process.getInputStream()));
        assertEquals(output, 0, process.waitFor());
        assertTrue(output, output.indexOf("Hello appclient") >= 0);
    }
}
