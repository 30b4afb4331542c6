/*
 * Starts a virtual X display, runs the launcher script against it with no arguments, and passes if
 * the launcher process is still alive after a pause. The launcher's output is read only when it
 * has already ended, so a failure shows why it stopped.
 */
package solberel.launcher;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Assume;
import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * "bin/jrun" with no argument opens the launcher window: under Xvfb the launcher stays up with
 * its window (it ends at once when the window cannot be built).
 */
public class LauncherWindowTest {

    @Test
    public void opensTheLauncherWindow() throws Exception {
        // Skips the test, rather than failing it, on machines without Xvfb at this path.
        Assume.assumeTrue(new File("/usr/bin/Xvfb").exists());
        // "-displayfd 1" makes Xvfb write the display number it picked to its standard output, so
        // no fixed display number is assumed.
        Process x = new ProcessBuilder(new String[] {"/usr/bin/Xvfb", "-displayfd", "1", "-screen", "0", "800x600x24"})
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Process launcher = null;
        try {
            // Blocks until Xvfb prints its display number, which is then prefixed with ":" for
            // DISPLAY.
            String display = new BufferedReader(new InputStreamReader(x.getInputStream())).readLine();
            ProcessBuilder pb = new ProcessBuilder(new String[] {new File(TestServer.getRootDirectory(), "bin/jrun").getPath()});
            pb.environment().put("DISPLAY", ":" + display);
            pb.redirectErrorStream(true);
            launcher = pb.start();
            // Eight seconds gives a launcher that cannot build its window time to exit.
            Thread.sleep(8000);
            // Output is read only from a process that has ended, since reading a live one's stream
            // would block until it exits.
            String out = launcher.isAlive() ? "" : new String(launcher.getInputStream().readAllBytes());
            assertTrue(out, launcher.isAlive());
        } finally {
            // Still null when Xvfb gave no display line or the script failed to start.
            if (launcher != null) {
                launcher.destroy();
            }
            x.destroy();
        }
    }
}
