/*
 * Fetches the default application's index page with GET and HEAD, then sends its Last-Modified
 * back as If-Modified-Since. It also checks the welcome file, a missing page, a request line split
 * by a pause, and that WEB-INF is refused in any letter case.
 */
package jrun.servlet.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

import jrun.servlet.Http;

/**
 * Static files of the default web application through the file servlet.
 */
public class FileServletTest
{
    @Test
    public void servesStaticFiles() throws Exception
    {
        Http get = Http.get("/index.html");
        assertEquals(200, get.status);
        assertEquals("text/html", get.header("Content-Type"));
        assertTrue(get.body.indexOf("<h1>Default Application</h1>") != -1);
        String modified = get.header("Last-Modified");
        assertNotNull(modified);

        Http head = Http.request("HEAD", "/index.html", new String[0]);
        assertEquals(200, head.status);
        // HEAD must report the same Content-Length as GET while sending no body.
        assertEquals(get.header("Content-Length"), head.header("Content-Length"));
        assertEquals("", head.body);

        // Sending back the exact Last-Modified value marks the file as unchanged, giving 304 with
        // an empty body.
        Http notModified = Http.request("GET", "/index.html", new String[] {"If-Modified-Since: " + modified});
        assertEquals(304, notModified.status);
        assertEquals("", notModified.body);

        Http welcome = Http.get("/");
        assertEquals(200, welcome.status);
        assertEquals(get.body, welcome.body);

        Http missing = Http.get("/no-such-file.html");
        assertEquals("HTTP/1.0 404 Not Found", missing.statusLine);
        assertTrue(missing.body.indexOf("The page was not found") != -1);
    }

    @Test
    public void servesARequestLineSentInTwoParts() throws Exception
    {
        // This ordinary request waits out deployment through Http's retries, since the raw socket
        // below does not retry.
        Http.get("/index.html");
        Socket socket = new Socket("127.0.0.1", Http.PORT);
        try {
            OutputStream out = socket.getOutputStream();
            out.write("GET /ind".getBytes("ISO-8859-1"));
            out.flush();
            // longer than the server's one-second wait on each read of the headers
            Thread.sleep(1500);
            // The rest of the request line arrives after the pause; a 200 shows the server kept
            // the partial line and did not give up.
            out.write("ex.html HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            String response = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
            assertTrue(response, response.startsWith("HTTP/1.0 200 OK"));
        } finally {
            socket.close();
        }
    }

    @Test
    public void protectsWebInf() throws Exception
    {
        assertEquals(403, Http.get("/WEB-INF/web.xml").status);
        // The lower-case path must be refused too.
        assertEquals(403, Http.get("/web-inf/web.xml").status);
    }
}
