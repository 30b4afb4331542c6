/*
 * Checks the launcher commands -status, -stop, -restart and -startByNTService against a running
 * server, which they reach through its naming service. The first test drives the shared test
 * server through a restart and then a stop, checking the message printed at each step. The second
 * test uses a copy of the server home whose naming requires authorization, so that -stop succeeds
 * only with a user the policy grants lookups to. Expected output comes from the same resource
 * bundle the server uses, formatted for the server "default".
 */
package solberel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import solberel.kernel.JRun;
import solberel.kernel.ServerStartTest;
import solberel.kernel.TestServer;

/**
 * "bin/jrun -status", "-stop" and "-restart" against "bin/jrun -start default": they reach the
 * server through its naming service.
 */
public class LauncherTest {

    /**
     * Formats the bundle's message with "default" as argument 0 and trims it, so whitespace or a
     * line end at either side of the message does not stop indexOf from matching.
     */
    private static String message(String key) {
        return MessageFormat.format(ResourceBundle.getBundle("solberel.kernel.resource").getString(key),
                                    new Object[] { "default" }).trim();
    }

    private static String jrun(String[] args) throws Exception {
        return jrun(args, 0);
    }

    private static String jrun(String[] args, int exitCode) throws Exception {
        return jrun(TestServer.getRootDirectory(), args, exitCode);
    }

    /**
     * The exit code is checked before the output is returned. The pause gives the reader thread
     * time to copy the last lines.
     */
    private static String jrun(File home, String[] args, int exitCode) throws Exception {
        StringBuffer out = new StringBuffer();
        Process p = TestServer.launch(home, args, out);
        assertEquals(out.toString(), exitCode, p.waitFor());
        Thread.sleep(200);
        return out.toString();
    }

    private static void assertPrints(String[] args, String key) throws Exception {
        String out = jrun(args);
        assertTrue(out, out.indexOf(message(key)) >= 0);
    }

    @Test
    public void statusStopAndRestart() throws Exception {
        try {
            // Reuses the shared server if this JVM has already started it.
            TestServer.start();
            assertPrints(new String[] {"-status", "default"}, "JRun.StatusRunning");
            // the Windows service wrapper's start: 52 when the server already answers
            jrun(new String[] {"-startByNTService", "default"}, JRun.STATUS_RUNNING_EXIT);

            // -restart is launched but not waited for here: its process only exits once the server
            // it restarted is stopped further down.
            StringBuffer restarted = new StringBuffer();
            Process restart = TestServer.launch(TestServer.getRootDirectory(),
                                                new String[] {"-restart", "default"}, restarted);
            String ready = message("JRun.Started");
            // Only the text before the first '(' is compared, so whatever the message carries from
            // the parenthesis on does not have to match.
            ready = ready.substring(0, ready.indexOf('('));
            long end = System.currentTimeMillis() + TestServer.START_TIMEOUT;
            while (restarted.toString().indexOf(ready) < 0 && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }
            assertTrue(restarted.toString(), restarted.toString().indexOf(ready) >= 0);
            // This ends the process that TestServer launched. Because -status still finds a server
            // running afterwards, the one now answering is the server that -restart started.
            TestServer.stop();
            assertPrints(new String[] {"-status"}, "JRun.StatusRunning");

            assertPrints(new String[] {"-stop", "default"}, "JRun.Stopped");
            // The stop above ended the restarted server, so the -restart process exits 0.
            assertEquals(0, restart.waitFor());
            assertPrints(new String[] {"-status", "default"}, "JRun.StatusNotRunning");
            // -stop with no server running prints the stop-failed message and still exits 0.
            assertPrints(new String[] {"-stop"}, "JRun.StopFailed");
        } finally {
            // Runs even when an assertion fails, so the shared server is not left running for
            // later tests.
            TestServer.stop();
        }
    }

    @Test
    public void stopOfASecuredServerTakesAUserThatThePolicyGrants() throws Exception {
        // secured naming: every JNDI call is checked against the policy, which grants lookups to the role admin
        File home = ServerStartTest.copyHome("secure-home", 2968);
        File serverInf = new File(home, "servers/default/SERVER-INF");
        // Appended to the copy's jndi.properties, this setting turns on the authorization check
        // for naming calls.
        FileWriter w = new FileWriter(new File(serverInf, "jndi.properties"), true);
        w.write("jrun.naming.authorization=true\n");
        w.close();
        w = new FileWriter(new File(serverInf, "jrun-security-policy.xml"));
        w.write("<jrun-security-policy><policy><policy-id>JRUN_GLOBAL_POLICY</policy-id><policy-statement>"
            + "<statement-type>grant</statement-type><permission><permission-class>"
            + "jrun.security.authorization.JNDIPermission</permission-class><permission-name>*</permission-name>"
            + "<action>lookup</action></permission><security-identity><identity-name>admin</identity-name>"
            + "<identity-type>role</identity-type></security-identity></policy-statement></policy></jrun-security-policy>");
        w.close();
        File jrunXml = new File(serverInf, "jrun.xml");
        String security = "<service class=\"jrun.security.JRunSecurityManagerService\"";
        // Inserts the authorization manager and its provider, which reads the policy file written
        // above, just before the security manager service element in jrun.xml.
        Files.write(jrunXml.toPath(), new String(Files.readAllBytes(jrunXml.toPath()), "ISO-8859-1").replace(security,
            "<service class=\"jrun.security.authorization.JRunAuthorizationManager\" name=\"JRunAuthorizationManager\">"
            + "<service class=\"jrun.security.authorization.JRunAuthorizationProvider\" name=\"JRunAuthorizationProvider\">"
            + "<attribute name=\"authorizationPolicyStore\">SERVER-INF/jrun-security-policy.xml</attribute></service></service>"
            + security).getBytes("ISO-8859-1"));
        StringBuffer out = new StringBuffer();
        Process server = TestServer.launch(home, new String[] {"-start", "default"}, out);
        try {
            // Throws if the copy's server dies or does not report started within START_TIMEOUT.
            TestServer.waitForStart(server, out);
            String stop = jrun(home, new String[] {"-stop", "default"}, 0);
            // Without credentials the naming lookup is refused, so -stop prints the stop-failed
            // message yet exits 0, and the server keeps running.
            assertTrue(stop, stop.indexOf(message("JRun.StopFailed")) >= 0 && server.isAlive());
            stop = jrun(home, new String[] {"-stop", "default", "-username", "admin", "-password", "admin"}, 0);
            // With admin/admin the lookup is granted, the stop succeeds, and the server has to
            // exit within 60 s.
            assertTrue(stop, stop.indexOf(message("JRun.StopFailed")) < 0 && server.waitFor(60, TimeUnit.SECONDS));
            assertEquals(out.toString(), 0, server.exitValue());
        } finally {
            // Destroys the copy's server if the test fails before it has stopped.
            server.destroy();
        }
    }
}
