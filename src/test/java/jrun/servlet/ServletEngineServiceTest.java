package jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import solberel.kernel.TestServer;

/**
 * The engine's host mappings and the metrics its services keep.
 */
public class ServletEngineServiceTest
{
    private static int status(String host, String uri) throws Exception
    {
        return Http.request("GET", uri, new String[] {"Host: " + host}).status;
    }

    @Test
    public void mapsApplicationsByHostAndVirtualHost() throws Exception
    {
        // formlogin is mapped to forms.localhost; www.forms.localhost is a virtual host of it
        assertEquals(200, status("forms.localhost:8100", "/formlogin/login.html"));
        assertEquals(200, status("www.forms.localhost:8100", "/formlogin/login.html"));
        // The host is matched ignoring case, with or without a port.
        assertEquals(200, status("FORMS.LOCALHOST", "/formlogin/login.html"));
        // other hosts get the default host's applications
        assertEquals(404, status("localhost:8100", "/formlogin/login.html"));
        assertEquals(200, status("localhost:8100", "/index.html"));
    }

    @Test
    public void logsTheMetricsOfRequestsAndSessions() throws Exception
    {
        // the logger service writes the metrics every 30 seconds (jrun.xml)
        Pattern line = Pattern.compile("metrics Web threads .* Requests: ([1-9]\\d*) in \\d+ ms, "
            + "bytes in/out ([1-9]\\d*)/([1-9]\\d*) Sessions: ([1-9]\\d*)");
        // 45 seconds covers one 30-second logging interval, with room for a late write.
        long end = System.currentTimeMillis() + 45000;
        while (!line.matcher(TestServer.getOutput()).find()) {
            assertTrue("no metrics line with requests", System.currentTimeMillis() < end);
            // a new session each time: an application that another test undeploys clears the count
            Http.get("/hello");
            // One request a second until the line shows up.
            Thread.sleep(1000);
        }
    }
}
