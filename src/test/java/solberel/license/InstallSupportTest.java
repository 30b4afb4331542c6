/*
 * Runs InstallSupport in a separate JVM with an output file and a key, then checks its exit status
 * and the exact properties it writes to that file.
 */
package solberel.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * InstallSupport reports an invalid key as invalid, with exit status 1.
 */
public class InstallSupportTest {

    @Test
    public void invalidKeyIsReportedInvalid() throws Exception {
        File out = File.createTempFile("install", ".txt");
        out.deleteOnExit();
        // A fresh JVM on the test's own class path, so the child's exit status can be read from
        // waitFor; inheritIO shows its output in the test log.
        Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), InstallSupport.class.getName(),
            out.getPath(), "JRD400-1234-5678-9012-3456"}).inheritIO().start();
        assertEquals(1, p.waitFor());
        // The file must hold exactly these three lines, in this order, with "\n" endings.
        assertEquals("Valid=false\nUpgrade=false\nType=unknown\n", new String(Files.readAllBytes(out.toPath())));
    }
}
