package jrun.deployment;

import java.io.File;

import solberel.kernel.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The deployer service watching the deploy folder of a running server: a dropped web application
 * is deployed, a changed one redeployed, a removed one undeployed, and a broken descriptor is
 * reported while the others go on.
 */
public class DeployerServiceTest {

    static final String WEB_XML = "<web-app></web-app>";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void hotDeploysRedeploysAndUndeploys() throws Exception {
        File war = new File(Modules.deployFolder(), "hotdeploy.war");
        File broken = new File(Modules.deployFolder(), "broken.war");
        try {
            Modules.archive(broken, new Object[] {"WEB-INF/web.xml", "<web-app><servlet>"});
            Modules.archive(war, new Object[] {"WEB-INF/web.xml", WEB_XML, "page.txt", "one"});
            assertEquals("one", Modules.await("/hotdeploy/page.txt", "one"));
            assertTrue(Modules.awaitOutput(broken.toURL().toString()));

            Modules.archive(war, new Object[] {"WEB-INF/web.xml", WEB_XML, "page.txt", "two"});
            assertEquals("two", Modules.await("/hotdeploy/page.txt", "two"));

            war.delete();
            assertNull(Modules.await("/hotdeploy/page.txt", null));
        } finally {
            war.delete();
            broken.delete();
        }
    }
}
