/*
 * Checks how a dispatch target string splits into proxy, service and name. It also sends two
 * requests over one JRPP socket to the running server's proxy service and reads the status,
 * headers and content that come back.
 */
package jrun.servlet.jrpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

import jrpp.JrppClient;
import jrun.servlet.Http;

/**
 * The connector proxy service answering the stand-in connector over JRPP.
 */
public class JRunProxyServiceTest
{
    @Test
    public void readsEachFormOfADispatchTarget()
    {
        // Two parts: service then name, with no proxy.
        DispatchTarget t = new DispatchTarget("svc:n");
        assertEquals("n", t.getName());
        assertEquals("svc", t.getService());
        assertNull(t.getProxy());
        // A third, leading part becomes the proxy.
        t = new DispatchTarget("p:svc:n");
        assertEquals("n", t.getName());
        assertEquals("svc", t.getService());
        assertEquals("p", t.getProxy());
        // The last two parts are always service and name; everything before them, colons included,
        // is the proxy, and toString rebuilds the original string.
        t.setTarget("a:b:svc:n");
        assertEquals("svc", t.getService());
        assertEquals("a:b", t.getProxy());
        assertEquals("a:b:svc:n", t.toString());
    }

    @Test
    public void servesARequestOverJrpp() throws Exception
    {
        // waits for the applications to be deployed
        Http.get("/index.html");
        // The port that the test server's proxy service is expected to listen on for JRPP.
        Socket socket = new Socket("127.0.0.1", 51000);
        try {
            JrppClient client = new JrppClient(socket, new byte[0]);
            // request returns true once a response has been read into the client's status, reason,
            // headers and content fields.
            assertTrue(client.request("GET", "/hello", "127.0.0.1", 80, new String[0]));
            assertEquals(200, client.status);
            // The /hello servlet uses a session, so its response carries the session cookie.
            assertTrue(client.headers.toString().indexOf("Set-Cookie: JSESSIONID=") != -1);
            assertTrue(client.content.toString("ISO-8859-1").startsWith("Hello from the default application"));
            // the same socket carries the next request
            assertTrue(client.request("GET", "/no-such-file.html", "127.0.0.1", 80, new String[0]));
            assertEquals(404, client.status);
            assertEquals("Not Found", client.reason);
        } finally {
            socket.close();
        }
    }
}
