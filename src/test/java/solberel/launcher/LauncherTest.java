package solberel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * "bin/jrun -status", "-stop" and "-restart" against "bin/jrun -start default": they reach the
 * server through its naming service.
 */
public class LauncherTest {

    private static String message(String key) {
        return MessageFormat.format(ResourceBundle.getBundle("solberel.kernel.resource").getString(key),
                                    new Object[] { "default" }).trim();
    }

    private static String jrun(String[] args) throws Exception {
        return jrun(args, 0);
    }

    private static String jrun(String[] args, int exitCode) throws Exception {
        StringBuffer out = new StringBuffer();
        Process p = TestServer.launch(TestServer.getRootDirectory(), args, out);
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
            TestServer.start();
            assertPrints(new String[] {"-status", "default"}, "JRun.StatusRunning");
            // the Windows service wrapper's start: 52 when the server already answers
            jrun(new String[] {"-startByNTService", "default"}, 52);

            StringBuffer restarted = new StringBuffer();
            Process restart = TestServer.launch(TestServer.getRootDirectory(),
                                                new String[] {"-restart", "default"}, restarted);
            String ready = message("JRun.Started");
            ready = ready.substring(0, ready.indexOf('('));
            long end = System.currentTimeMillis() + TestServer.START_TIMEOUT;
            while (restarted.toString().indexOf(ready) < 0 && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }
            assertTrue(restarted.toString(), restarted.toString().indexOf(ready) >= 0);
            TestServer.stop();
            assertPrints(new String[] {"-status"}, "JRun.StatusRunning");

            assertPrints(new String[] {"-stop", "default"}, "JRun.Stopped");
            assertEquals(0, restart.waitFor());
            assertPrints(new String[] {"-status", "default"}, "JRun.StatusNotRunning");
            assertPrints(new String[] {"-stop"}, "JRun.StopFailed");
        } finally {
            TestServer.stop();
        }
    }
}
