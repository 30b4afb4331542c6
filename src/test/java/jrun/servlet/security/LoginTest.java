/*
 * Drives the running server over HTTP through the Http helper to check two login schemes. The
 * Basic check expects 401 with a challenge when no Authorization header is sent or the password is
 * wrong, and 200 with the right one. The form login returns a login page and a session cookie.
 * That cookie must go with every later request so that the posted credentials, the redirect and
 * the protected page all belong to one session.
 */
package jrun.servlet.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

import jrun.servlet.Http;

/**
 * The security constraints of the shipped web applications: basic authentication on the default
 * application's /secure/*, form login on the formlogin application of the host forms.localhost.
 */
public class LoginTest
{
    /**
     * Returns a whole header line, because Http.request takes headers as ready-made "Name: value"
     * strings; user and password are joined with ':' and encoded with the platform's default
     * charset.
     */
    private static String basic(String user, String password)
    {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    @Test
    public void basicAuthenticationLetsTheShippedUserIn() throws Exception
    {
        Http anonymous = Http.get("/secure/index.html");
        assertEquals("HTTP/1.0 401 Unauthorized", anonymous.statusLine);
        // The challenge names the realm "default" of the default application.
        assertEquals("Basic realm=\"default\"", anonymous.header("WWW-Authenticate"));

        Http wrong = Http.request("GET", "/secure/index.html", new String[] {basic("admin", "wrong")});
        assertEquals(401, wrong.status);

        Http right = Http.request("GET", "/secure/index.html", new String[] {basic("admin", "admin")});
        assertEquals(200, right.status);
        assertTrue(right.body.indexOf("Protected page") != -1);

        // outside the constraint no login is asked for
        assertEquals(200, Http.get("/index.html").status);
    }

    @Test
    public void formLoginShowsTheLoginPageAndAcceptsTheUser() throws Exception
    {
        String host = "Host: forms.localhost:8100";
        Http first = Http.request("GET", "/formlogin/secure/index.html", new String[] {host});
        assertEquals(200, first.status);
        assertTrue(first.body.indexOf("j_security_check") != -1);
        String setCookie = first.header("Set-Cookie");
        assertNotNull(setCookie);
        // Sends back only the name=value part before the first ';' of Set-Cookie, leaving out
        // attributes such as Path, which do not belong in a Cookie header.
        String cookie = "Cookie: " + setCookie.substring(0, setCookie.indexOf(';'));

        String form = "Content-Type: application/x-www-form-urlencoded";
        Http refused = Http.request("POST", "/formlogin/j_security_check", new String[] {host, cookie, form},
                                    "j_username=admin&j_password=wrong");
        // A refused login is recognised only by the "Login failed" text; the status of this answer
        // is not checked.
        assertTrue(refused.body.indexOf("Login failed") != -1);

        Http accepted = Http.request("POST", "/formlogin/j_security_check", new String[] {host, cookie, form},
                                     "j_username=admin&j_password=admin");
        // The accepted login redirects to the absolute URL of the page first asked for, with the
        // host and port that the Host header carried.
        assertEquals(302, accepted.status);
        assertEquals("http://forms.localhost:8100/formlogin/secure/index.html", accepted.header("Location"));

        // No credentials are sent again: the cookie alone now reaches the protected page, so the
        // login is kept by the session.
        Http page = Http.request("GET", "/formlogin/secure/index.html", new String[] {host, cookie});
        assertEquals(200, page.status);
        assertTrue(page.body.indexOf("Protected page") != -1);
    }
}
