/*
 * Drives the sample servlet on /hello, which prints its count, session id and link as "name:
 * value" lines, to check sessions. Sessions are tried through cookies, URL rewriting, a request
 * parameter and quoted cookies, through invalidation, a short timeout and a server restart. Two
 * tests work without HTTP: one removes an unreachable replication peer, and one generates and
 * validates a session id from a replication id supplied through a proxy servlet engine.
 */
package jrun.servlet.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import jrun.servlet.Http;
import jrun.servlet.ServletEngine;
import solberel.kernel.TestServer;

/**
 * Sessions of the default application's sample servlet: by cookie, by URL, invalidated, timed
 * out, and kept across a restart of the server.
 */
public class SessionServiceTest
{
    /**
     * Finds the first "name: value" in the body and returns the value up to the next whitespace;
     * the test fails if the name is absent.
     */
    private static String value(String body, String name)
    {
        Matcher m = Pattern.compile(name + ": (\\S*)").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    /**
     * Returns the "name=value" part of Set-Cookie, everything before the first ';', ready to send
     * back as a Cookie header.
     */
    private static String cookie(Http response)
    {
        String setCookie = response.header("Set-Cookie");
        assertNotNull(setCookie);
        return setCookie.substring(0, setCookie.indexOf(';'));
    }

    @Test
    public void keepsAttributesByCookieAndByUrl() throws Exception
    {
        // A first request without a cookie starts a session at count 1.
        Http first = Http.get("/hello");
        assertEquals("1", value(first.body, "count"));
        String cookie = cookie(first);
        assertTrue(cookie.startsWith("JSESSIONID="));
        // without a cookie from the client, links carry the session id
        String link = value(first.body, "link");
        assertEquals("/hello;jsessionid=" + value(first.body, "session"), link);

        // Sending the cookie back reaches the same session, and since the client now has a cookie
        // the link is no longer rewritten.
        Http second = Http.request("GET", "/hello", new String[] {"Cookie: " + cookie});
        assertEquals("2", value(second.body, "count"));
        assertEquals(value(first.body, "session"), value(second.body, "session"));
        assertEquals("/hello", value(second.body, "link"));

        // The rewritten link carries ";jsessionid=" in its path, which is enough to find the
        // session.
        Http third = Http.get(link);
        assertEquals("3", value(third.body, "count"));
        // the id as a request parameter, and in a quoted cookie
        String id = value(first.body, "session");
        assertEquals("4", value(Http.get("/hello?jsessionid=" + id).body, "count"));
        // The id in double quotes must still resolve to the same session, giving count 5.
        Http quoted = Http.request("GET", "/hello", new String[] {"Cookie: JSESSIONID=\"" + id + "\""});
        assertEquals("5", value(quoted.body, "count"));

        Http invalidated = Http.request("GET", "/hello?invalidate=true", new String[] {"Cookie: " + cookie});
        assertTrue(invalidated.body.indexOf("session invalidated") != -1);
        // The old cookie now names an invalidated session, so a new session starts at count 1 with
        // a different id.
        Http fresh = Http.request("GET", "/hello", new String[] {"Cookie: " + cookie});
        assertEquals("1", value(fresh.body, "count"));
        assertFalse(value(first.body, "session").equals(value(fresh.body, "session")));
    }

    @Test
    public void dropsAReplicationPeerThatIsDown() throws Exception
    {
        // a stub of a peer whose server has stopped: every remote call fails
        Object down = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {SessionReplicationServiceRemote.class}, new InvocationHandler() {
                // hashCode and equals are answered locally so that the proxy can serve as a map
                // key; every other call fails as a refused connection would.
                public Object invoke(Object proxy, Method m, Object[] args) throws RemoteException {
                    if (m.getName().equals("hashCode"))
                        return new Integer(System.identityHashCode(proxy));
                    if (m.getName().equals("equals"))
                        return Boolean.valueOf(proxy == args[0]);
                    throw new RemoteException("connection refused");
                }
            });
        SessionReplicationService service = new SessionReplicationService();
        // The peer is put in the map by hand, then removed through the event, which must succeed
        // even though every call to the peer fails.
        service.getPeerMap().put(down, "peer");
        service.peerRemovedEvent((SessionReplicationServiceRemote) down);
        assertTrue(service.getPeerMap().isEmpty());
    }

    @Test
    public void validatesAnIdOfTheGeneratorWithoutArguments() throws Exception
    {
        // Supplies a fixed replication id, which generated session ids begin with.
        final ReplicationIdService replication = new ReplicationIdService() {
            public String getReplicationId() {
                return "ab12";
            }
        };
        // The engine answers only getReplicationIdService; every other method returns null.
        Object engine = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ServletEngine.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    return m.getName().equals("getReplicationIdService") ? replication : null;
                }
            });
        SessionIdGeneratorService generator = new SessionIdGeneratorService();
        // The parent must be set before start, which takes the replication id service from it.
        generator.setParentService((ServletEngine) engine);
        generator.start();
        String id = generator.generateSessionId();
        assertTrue(id, id.startsWith("ab12"));
        // The same generator has to accept the id it produced.
        assertTrue(id, generator.isValidSessionId(id));
    }

    @Test
    public void expiresAfterTheTimeout() throws Exception
    {
        // The maxInactive parameter asks the servlet for a one-second timeout.
        Http first = Http.get("/hello?maxInactive=1");
        String cookie = cookie(first);
        // Sleeping three times the timeout gives the server time to expire the session.
        Thread.sleep(3000);
        Http later = Http.request("GET", "/hello", new String[] {"Cookie: " + cookie});
        // A count of 1 shows that the old session was gone and a new one was made.
        assertEquals("1", value(later.body, "count"));
    }

    @Test
    public void keepsSessionsAcrossARestart() throws Exception
    {
        Http first = Http.get("/hello");
        String cookie = cookie(first);
        // The session must survive a stop and start of the server.
        TestServer.stop();
        TestServer.start();
        Http after = Http.request("GET", "/hello", new String[] {"Cookie: " + cookie});
        assertEquals(value(first.body, "session"), value(after.body, "session"));
        // The count goes on from 1 to 2, so the attributes were kept as well as the id.
        assertEquals("2", value(after.body, "count"));
    }
}
