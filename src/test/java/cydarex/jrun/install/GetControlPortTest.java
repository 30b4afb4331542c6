package cydarex.jrun.install;

import java.io.File;
import java.io.FileReader;
import java.io.BufferedReader;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The installer's control-port probe.
 */
public class GetControlPortTest {

    /** The first port nothing listens on is printed and written to the file. */
    @Test
    public void findsTheFirstFreePort() throws Exception {
        ServerSocket taken = new ServerSocket(0);
        File out = File.createTempFile("port", ".txt");
        try {
            int port = taken.getLocalPort();
            int found = Integer.parseInt(GetControlPort.scan(new String[] {
                "" + port, "" + (port + 5), out.getPath()}));
            assertTrue(found > port);
            BufferedReader in = new BufferedReader(new FileReader(out));
            assertEquals("" + found, in.readLine());
            in.close();
        } finally {
            taken.close();
            out.delete();
        }
    }

    /** Without both bounds, or with a bad number, it gives -1. */
    @Test
    public void refusesIncompleteArguments() {
        assertEquals("-1", GetControlPort.scan(new String[] {"2900"}));
        assertEquals("-1", GetControlPort.scan(new String[0]));
        assertEquals("-1", GetControlPort.scan(new String[] {"a", "2905"}));
    }
}
