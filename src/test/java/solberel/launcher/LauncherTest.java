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
        return MessageFormat.format(ResourceBundle.getBundle("solberel.launcher.resource").getString(key),
                                    new Object[] { "default" });
    }

    private static String jrun(String[] args, int exitCode) throws Exception {
        StringBuffer out = new StringBuffer();
        Process p = TestServer.launch(TestServer.getRootDirectory(), args, out);
        assertEquals(out.toString(), exitCode, p.waitFor());
        Thread.sleep(200);
        return out.toString();
    }

    @Test
    public void statusStopAndRestart() throws Exception {
        try {
            statusStopAndRestartOnce();
        } finally {
            TestServer.stop();
        }
    }

    private void statusStopAndRestartOnce() throws Exception {
        TestServer.start();
        assertTrue(jrun(new String[] {"-status", "default"}, 0).indexOf(message("Launcher.Running")) >= 0);

        StringBuffer restarted = new StringBuffer();
        Process restart = TestServer.launch(TestServer.getRootDirectory(),
                                            new String[] {"-restart", "default"}, restarted);
        long end = System.currentTimeMillis() + TestServer.START_TIMEOUT;
        while (restarted.toString().indexOf(message("Launcher.RestartedServer")) < 0
               && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(restarted.toString(), restarted.toString().indexOf(message("Launcher.RestartedServer")) >= 0);
        TestServer.stop();
        assertTrue(jrun(new String[] {"-status"}, 0).indexOf(message("Launcher.Running")) >= 0);

        assertTrue(jrun(new String[] {"-stop", "default"}, 0).indexOf(message("Launcher.StoppedServer")) >= 0);
        assertEquals(0, restart.waitFor());
        assertTrue(jrun(new String[] {"-status", "default"}, 0).indexOf(message("Launcher.NotRunning")) >= 0);
        assertTrue(jrun(new String[] {"-stop", "default"}, 0).indexOf(message("Launcher.NotRunningForStop")) >= 0);
    }
}
