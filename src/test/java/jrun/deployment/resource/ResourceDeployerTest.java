package jrun.deployment.resource;

import java.io.File;

import jrun.deployment.Modules;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The resource deployer of a running server binds what the shipped jrun-resources.xml declares:
 * the data source at its JNDI name, the URL resource under jrun:.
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
            assertEquals("H2", Modules.await("/lookup/lookup?name=jdbc/samples", "H2"));
            assertEquals("http://localhost:8100/", Modules.get("/lookup/lookup?name=jrun:url/home"));
        } finally {
            war.delete();
        }
    }
}
