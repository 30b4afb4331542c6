/*
 * Runs bin/jrun in a child process for each case and checks its exit code and what it prints: an
 * unknown command and -usage print the usage text, -info and -version print the version, a server
 * name that is not listed ends with the not-found code, and argument forms that -status and -stop
 * accept are checked too. run() compares the exit code and returns the output for the text checks.
 */
package solberel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The command line: bin/jrun with an unknown command, -usage, -info, -version, and a server
 * name that lib/servers.xml does not list.
 */
public class JRunCommandLineTest {

    /**
     * The output is passed as the assertion message, so a wrong exit code shows what the launcher
     * printed.
     */
    static String run(String[] args, int expectedExit) throws Exception {
        StringBuffer out = new StringBuffer();
        Process p = TestServer.launch(TestServer.getRootDirectory(), args, out);
        int exit = p.waitFor();
        // The reader thread copies output asynchronously, so the process can exit before its last
        // lines reach the buffer; the pause gives the thread time to catch up.
        Thread.sleep(200);
        assertEquals(out.toString(), expectedExit, exit);
        return out.toString();
    }

    @Test
    public void unknownCommandPrintsUsageAndExits6() throws Exception {
        // The unknown option ends with the fatal exit code, after both an exception naming
        // NoSuchMethodException and the usage text.
        String out = run(new String[] {"-nosuchcommand"}, JRun.FATAL_ERROR_EXIT);
        assertTrue(out, out.indexOf("NoSuchMethodException") >= 0);
        assertTrue(out, out.indexOf("Usage: jrun") >= 0);
    }

    @Test
    public void usageExits6() throws Exception {
        String out = run(new String[] {"-usage"}, JRun.FATAL_ERROR_EXIT);
        assertTrue(out, out.startsWith("Usage: jrun"));
    }

    @Test
    public void infoAndVersion() throws Exception {
        String info = run(new String[] {"-info"}, 0);
        String[] lines = info.split("\n");
        // -info prints exactly three lines: the build string, the bare version, and the VM's
        // vendor, version and name separated by spaces.
        assertEquals(info, 3, lines.length);
        assertTrue(info, lines[0].startsWith("4.0 (Build"));
        assertEquals("4.0", lines[1]);
        assertEquals(System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.version")
            + " " + System.getProperty("java.vm.name"), lines[2]);
        assertEquals("4.0\n", run(new String[] {"-version"}, 0));
    }

    @Test
    public void unknownServerExits50() throws Exception {
        // The server name is absent from lib/servers.xml, so the launcher exits with the not-found
        // code and names the server in its output.
        String out = run(new String[] {"-startByNTService", "nosuchserver"}, JRun.SERVER_NOT_FOUND_EXIT);
        assertTrue(out, out.indexOf("nosuchserver") >= 0);
    }

    @Test
    public void argumentForms() throws Exception {
        // "cmd -childVM name" passes the name alone; more names pass them all
        String out = run(new String[] {"-status", "-childVM", "nosuch"}, 0);
        // The name after -childVM is the one reported; "childVM" must not appear in the output as
        // if it were a server name.
        assertTrue(out, out.indexOf("Server nosuch is not running") >= 0 && out.indexOf("childVM") < 0);
        out = run(new String[] {"-status", "a", "b"}, 0);
        assertTrue(out, out.indexOf("Server a is not running") >= 0 && out.indexOf("Server b is not running") >= 0);
        // A -username with no value after it prints only this message and still exits 0.
        assertEquals("-username needs a user name\n", run(new String[] {"-stop", "default", "-username"}, 0));
    }
}
