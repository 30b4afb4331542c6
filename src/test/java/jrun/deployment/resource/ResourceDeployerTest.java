package jrun.deployment.resource;

import java.io.File;

import jrun.deployment.Modules;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The resource deployer of a running server binds what the shipped jrun-resources.xml declares:
 * the data source, the JMS connection factory and destination at their JNDI names, the URL
 * resource and the mail session under jrun:.
 */
public class ResourceDeployerTest {

    @Test
    public void bindsTheDeclaredResources() throws Exception {
        TestServer.start();
        File war = new File(Modules.deployFolder(), "lookup.war");
        try {
            Modules.archive(war, Modules.join(Modules.classes("WEB-INF/classes/", new Class[] {LookupServlet.class}),
                new Object[] {"WEB-INF/web.xml", "<web-app><servlet><servlet-name>lookup</servlet-name><servlet-class>"
                    + "jrun.deployment.resource.LookupServlet</servlet-class></servlet><servlet-mapping><servlet-name>"
                    + "lookup</servlet-name><url-pattern>/lookup</url-pattern></servlet-mapping></web-app>"}));
            // Only this first request waits, for the war's deployment. The later ones use a plain
            // get, since by then the application answers.
            assertEquals("H2", Modules.await("/lookup/lookup?name=jdbc/samples", "H2"));
            // The URL resource prints as the URL it holds.
            assertEquals("http://localhost:8100/", Modules.get("/lookup/lookup?name=jrun:url/home"));
            assertEquals("SampleQueue", Modules.get("/lookup/lookup?name=jms/queue/SampleQueue"));
            // These two are only checked for being bound, since their printed form is not fixed.
            assertNotNull(Modules.get("/lookup/lookup?name=jms/QueueConnectionFactory"));
            assertNotNull(Modules.get("/lookup/lookup?name=jrun:mail/default"));
        } finally {
            war.delete();
        }
    }
}
