/*
 * Deploys recording services from a written descriptor onto a new MBean server and compares the
 * recorded life-cycle calls with the expected order. Each Recorder adds "<call> <name>" to one
 * static list as its life-cycle methods run. The second test swaps the naming service's static
 * server context by reflection to check how a service in a dotted domain resolves a name, and
 * restores the context in finally.
 */
package solberel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import jrun.naming.JRunNamingContext;
import jrun.naming.NamingService;

import org.junit.Test;

/**
 * The deployer's service order and life cycle: services of the descriptor are initialized and
 * started from the last one up, a deactivated service is not started, and shutdown stops and
 * destroys them in reverse.
 */
public class JRunServiceDeployerTest {

    /**
     * Static because the deployer, not the test, creates the Recorder instances; it is cleared
     * between the loading and shutdown phases.
     */
    static List calls = new ArrayList();

    /**
     * Recorder's MBean interface follows the standard MBean rule of the class name plus "MBean".
     */
    public interface RecorderMBean extends ServiceMBean {
    }

    public static class Recorder extends ServiceAdapter implements RecorderMBean {
        public void init() { calls.add("init " + getName()); }
        public void start() { calls.add("start " + getName()); }
        public void stop() { calls.add("stop " + getName()); }
        public void destroy() { calls.add("destroy " + getName()); }
    }

    private static String service(String name, String attributes) {
        // Builds a service element for a Recorder with the given name and inner attribute
        // elements.
        return "<service class=\"" + Recorder.class.getName() + "\" name=\"" + name + "\">" + attributes + "</service>";
    }

    @Test
    public void lifecycleOrder() throws Exception {
        File xml = File.createTempFile("jrun", ".xml");
        xml.deleteOnExit();
        FileWriter w = new FileWriter(xml);
        // B is deactivated; the license service is not a Recorder, so it adds no calls.
        w.write("<jrun-server>" + service("A", "") + service("B", "<attribute name=\"Deactivated\">true</attribute>")
            + "<service class=\"solberel.license.LicenseService\" name=\"LicenseService\"/>"
            + service("C", "") + "</jrun-server>");
        w.close();

        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName deployer = ServiceFactory.createService(server, JRunServiceDeployer.OBJECT_NAME,
            JRunServiceDeployer.class.getName(), null).getObjectName();
        server.invoke(deployer, "setURL", new Object[] {xml.toURI().toURL()}, new String[] {"java.net.URL"});
        server.invoke(deployer, "loadServices", null, null);
        // Initialization runs from the last service to the first, C then B then A, and start skips
        // the deactivated B.
        assertEquals("[init C, init B, init A, start C, start A]", calls.toString());
        // B's status is read through its own MBean.
        assertEquals(new Integer(1), server.invoke(new ObjectName(":service=B"), "getStatus", null, null));

        calls.clear();
        server.invoke(deployer, "shutdownServices", null, null);
        // Stop runs in the reverse of start, A then C, and destroy covers all three, B included,
        // in the reverse of init.
        assertEquals("[stop A, stop C, destroy A, destroy B, destroy C]", calls.toString());
        // After shutdown, the deployer's static server status reports type 3.
        assertEquals(3, JRunServiceDeployer.getServerStatus().getType());
    }

    @Test
    public void serviceOfANestedDomainFindsOneBoundInThatDomain() throws Exception {
        final Object bound = new Object();
        Field field = NamingService.class.getDeclaredField("serverContext");
        field.setAccessible(true);
        // The current server context is kept so that finally can put it back for other tests.
        Object serverContext = field.get(null);
        // a partition of the domain "a.b" binds itself in the context b-Domain of a-Domain
        field.set(null, new JRunNamingContext(new Hashtable()) {
            public Object lookup(String name) throws NamingException {
                if (name.equals("/a-Domain/b-Domain/Q")) {
                    return bound;
                }
                throw new NameNotFoundException(name);
            }
        });
        try {
            Recorder service = new Recorder();
            service.setDomainName("a.b");
            // With domain "a.b", the lookup of "Q" has to resolve to the path under a-Domain and
            // then b-Domain.
            assertSame(bound, service.lookup("Q"));
        } finally {
            field.set(null, serverContext);
        }
    }
}
