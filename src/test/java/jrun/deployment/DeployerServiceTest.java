/*
 * Starts one shared test server, then writes modules into its deploy folder and polls the server
 * until its pages or its console output show that the deployer acted. Every archive is written
 * through Modules.archive and removed in a finally block, so the files left behind by one test do
 * not reach the next. Each wait is bounded by Modules.TIMEOUT, so a deployer that never acts makes
 * an assertion fail rather than hang.
 */
package jrun.deployment;

import java.io.File;

import jrun.ea.Greeter;
import jrun.ea.GreeterBean;
import jrun.ea.GreeterHome;
import jrun.ea.GreeterServlet;

import solberel.kernel.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The deployer service watching the deploy folder of a running server: a dropped web application
 * is deployed, a changed one redeployed, a removed one undeployed, and a broken descriptor is
 * reported while the others go on; a module that refers to a redeployed EJB follows it.
 */
public class DeployerServiceTest {

    /**
     * The smallest web descriptor, which is enough for the container to serve static files.
     */
    static final String WEB_XML = "<web-app></web-app>";

    /**
     * The server is started once for both tests; each test cleans up the files it drops.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void hotDeploysRedeploysAndUndeploys() throws Exception {
        File war = new File(Modules.deployFolder(), "hotdeploy.war");
        File broken = new File(Modules.deployFolder(), "broken.war");
        try {
            // The descriptor is unclosed XML, and this archive is dropped before the good one.
            Modules.archive(broken, new Object[] {"WEB-INF/web.xml", "<web-app><servlet>"});
            Modules.archive(war, new Object[] {"WEB-INF/web.xml", WEB_XML, "page.txt", "one"});
            // Polls every half second until the page reads "one" or the timeout passes, then
            // returns whatever the last answer was.
            assertEquals("one", Modules.await("/hotdeploy/page.txt", "one"));
            // The server's output must mention the broken archive's URL, while the good archive
            // above still deploys.
            assertTrue(Modules.awaitOutput(broken.toURL().toString()));

            // The same file name with new content counts as a change, so the page must come to
            // read "two".
            Modules.archive(war, new Object[] {"WEB-INF/web.xml", WEB_XML, "page.txt", "two"});
            assertEquals("two", Modules.await("/hotdeploy/page.txt", "two"));

            war.delete();
            // A null body makes await wait until the page fails, which happens once the module is
            // undeployed.
            assertNull(Modules.await("/hotdeploy/page.txt", null));
        } finally {
            war.delete();
            broken.delete();
        }
    }

    @Test
    public void modulesReferringToARedeployedEJBFollowIt() throws Exception {
        File jar = new File(Modules.deployFolder(), "greeterejb.jar");
        File war = new File(Modules.deployFolder(), "greeterweb.war");
        // These EJB entries are kept so the redeploy below can reuse them with one extra entry.
        Object[] ejb = Modules.join(Modules.classes("", new Class[] {Greeter.class, GreeterHome.class, GreeterBean.class}),
            new Object[] {"META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><session><ejb-name>Greeter</ejb-name>"
                + "<home>jrun.ea.GreeterHome</home><remote>jrun.ea.Greeter</remote><ejb-class>jrun.ea.GreeterBean</ejb-class>"
                + "<session-type>Stateless</session-type><transaction-type>Container</transaction-type></session>"
                + "</enterprise-beans></ejb-jar>"});
        try {
            Modules.archive(jar, ejb);
            // The war's ejb-ref is mapped by jrun-web.xml to the JNDI name Greeter, which is how
            // it reaches the bean in the separate jar.
            Modules.archive(war, Modules.join(Modules.classes("WEB-INF/classes/", new Class[] {GreeterServlet.class}),
                new Object[] {"WEB-INF/web.xml", "<web-app><servlet><servlet-name>greet</servlet-name><servlet-class>"
                    + "jrun.ea.GreeterServlet</servlet-class></servlet><servlet-mapping><servlet-name>greet</servlet-name>"
                    + "<url-pattern>/greet</url-pattern></servlet-mapping><ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name>"
                    + "<ejb-ref-type>Session</ejb-ref-type><home>jrun.ea.GreeterHome</home><remote>jrun.ea.Greeter</remote>"
                    + "</ejb-ref></web-app>",
                "WEB-INF/jrun-web.xml", "<jrun-web-app><ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name>"
                    + "<jndi-name>Greeter</jndi-name></ejb-ref></jrun-web-app>"}));
            assertEquals("Hello x", Modules.await("/greeterweb/greet?name=x", "Hello x"));

            // The added entry changes the jar's content, which is what triggers the EJB module's
            // redeploy.
            Modules.archive(jar, Modules.join(ejb, new Object[] {"changed.txt", "changed"}));
            // The war is undeployed in turn because it refers to the redeployed bean.
            assertTrue(Modules.awaitOutput("Undeploying " + war.toURL()));
            // A new name proves the war answers through the new bean rather than returning a
            // cached page.
            assertEquals("Hello y", Modules.await("/greeterweb/greet?name=y", "Hello y"));
        } finally {
            war.delete();
            jar.delete();
        }
    }
}
