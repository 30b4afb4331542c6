/*
 * Checks the server's ORB and CosNaming from a client ORB. The naming service on loopback is
 * reached by a corbaloc reference and looked up through a corbaname URL. One test checks that
 * building the ORB manager leaves an existing keystore password property unchanged. The last test
 * copies the server home, turns on IIOP for EJBs, adds a jar with a Hello bean, launches the
 * server as a separate process, waits for the bean's home to appear in CosNaming and then calls
 * the bean over RMI-IIOP.
 */
package solberel.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.ejb.EjbJarBuilder;
import jrun.ejb.beans.Hello;
import jrun.ejb.beans.HelloBean;
import jrun.ejb.beans.HelloHome;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import solberel.kernel.ServerStartTest;
import solberel.kernel.TestServer;

/**
 * The shipped server runs its ORB: its CosNaming answers on loopback, through corbaloc and
 * corbaname URLs. With its EJBs served over IIOP, a client finds a bean's home in CosNaming and
 * calls the bean over RMI-IIOP.
 */
public class IIOPTest {

    /**
     * Gives JNDI a new client ORB under "java.naming.corba.orb", the environment key that JNDI's
     * CORBA providers read.
     */
    private static Hashtable clientEnvironment() {
        Hashtable env = new Hashtable();
        env.put("java.naming.corba.orb", ORB.init(new String[0], new Properties()));
        return env;
    }

    @Test
    public void namingAnswersOnLoopback() throws Exception {
        TestServer.start();
        Hashtable env = clientEnvironment();
        ORB orb = (ORB)env.get("java.naming.corba.orb");
        NamingContextExt root = NamingContextExtHelper.narrow(
            orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:2809/NameService"));
        // A new context is bound so that there is a known name to find through corbaname; it is
        // unbound in finally so that a rerun does not find it already bound.
        root.bind_new_context(root.to_name("iiop-test"));
        try {
            Object found = new InitialContext(env).lookup("corbaname:iiop:1.2@127.0.0.1:2809#iiop-test");
            assertTrue(String.valueOf(found), found instanceof Context);
        } finally {
            root.unbind(root.to_name("iiop-test"));
        }
    }

    @Test
    public void theORBKeepsAKeyStorePasswordAlreadySet() throws Exception {
        // A clone of the system properties is restored in finally, so the password set here does
        // not leak into other tests.
        Properties saved = (Properties)System.getProperties().clone();
        try {
            System.setProperty("javax.net.ssl.keyStorePassword", "secret123");
            // Building the ORB manager must leave the keystore password already set as it was.
            new ORBManagerDelegateImpl();
            assertEquals("secret123", System.getProperty("javax.net.ssl.keyStorePassword"));
        } finally {
            System.setProperties(saved);
        }
    }

    @Test
    public void clientCallsABeanOverIIOP() throws Exception {
        File home = ServerStartTest.copyHome("iiop-home", 2958);
        File serverInf = new File(home, "servers/default/SERVER-INF");
        // Appends the ORB port 2959 to the copy's jndi.properties; the true argument keeps the
        // existing entries.
        FileWriter w = new FileWriter(new File(serverInf, "jndi.properties"), true);
        w.write("jrun.naming.orb.port=2959\n");
        w.close();
        File jrunXml = new File(serverInf, "jrun.xml");
        // Read and written as ISO-8859-1, which maps bytes to characters one to one, so the rest
        // of the descriptor passes through unchanged.
        String xml = new String(Files.readAllBytes(jrunXml.toPath()), "ISO-8859-1");
        // Inserts an EJB container factory with IIOP turned on as the first child of
        // DeployerService; "$1" puts back the matched opening tag.
        xml = xml.replaceFirst("(<service class=\"jrun.deployment.DeployerService\" name=\"DeployerService\">)",
            "$1<service class=\"jrun.ejb.EJBContainerFactory\" name=\"EJBContainerFactory\">"
            + "<attribute name=\"IIOP\">true</attribute></service>");
        Files.write(jrunXml.toPath(), xml.getBytes("ISO-8859-1"));
        // Builds a jar with the bean classes and a descriptor for the stateless Hello session
        // bean.
        new EjbJarBuilder().classes("", "jrun.ejb.beans")
            .entry("META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><session><ejb-name>Hello</ejb-name>"
                + "<home>jrun.ejb.beans.HelloHome</home><remote>jrun.ejb.beans.Hello</remote>"
                + "<ejb-class>" + HelloBean.class.getName() + "</ejb-class><session-type>Stateless</session-type>"
                + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>")
            .write(new File(home, "servers/default/hello.jar"));

        StringBuffer out = new StringBuffer();
        // The server runs in its own process, and its output is gathered in out for failure
        // messages.
        Process server = TestServer.launch(home, new String[] {"-start", "default"}, out);
        try {
            Context context = new InitialContext(clientEnvironment());
            Object found = null;
            // Retries the lookup once a second until the deployed home is bound; the test fails
            // with the server output after 180 failed attempts or once the process has died.
            for (int i = 0; found == null; i++) {
                try {
                    found = context.lookup("corbaname:iiop:1.2@127.0.0.1:2959#Hello");
                } catch (NamingException e) {
                    assertTrue(out.toString(), i < 180 && server.isAlive());
                    Thread.sleep(1000);
                }
            }
            // The object found is the client-side RMI-IIOP proxy type.
            assertTrue(String.valueOf(found), found instanceof RMIIIOPProxy);
            // The proxy is narrowed to HelloHome before its create is called.
            HelloHome helloHome = (HelloHome)new ProxyPortableRemoteObjectDelegate().narrow(found, HelloHome.class);
            Hello hello = helloHome.create();
            assertEquals("Hello you", hello.hello("you"));
        } finally {
            server.destroy();
            // Waits up to a minute for the process to end after it is destroyed.
            server.waitFor(60, TimeUnit.SECONDS);
        }
    }
}
