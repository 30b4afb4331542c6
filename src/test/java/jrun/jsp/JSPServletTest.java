/*
 * Starts a full server through TestServer once for the class and checks pages of the default web
 * application over HTTP on port 8100. get returns the status and the body, reading the error
 * stream for status 400 and above so error pages can be inspected. assertServes requires 200 and
 * every expected fragment in the body. Tests that write their own pages into the application's jsp
 * folder delete them in finally blocks, so later runs do not find them.
 */
package jrun.jsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import solberel.kernel.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The JSP pages of the default web application, served by a server started as bin/jrun starts it.
 */
public class JSPServletTest {

    /**
     * The default application's jsp folder on disk; pages written here are served under /jsp/.
     */
    private static File pages;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        pages = new File(TestServer.getRootDirectory(), "servers/default/default-app/jsp");
        // the deployer deploys the web applications after the server reports started
        long end = System.currentTimeMillis() + TestServer.START_TIMEOUT;
        // Polls every 200 ms until index.html answers 200 or START_TIMEOUT passes. A timeout is
        // not reported here; the tests then fail on their own requests.
        while (!new Integer(200).equals(get("/index.html")[0]) && System.currentTimeMillis() < end)
            Thread.sleep(200);
    }

    /**
     * The status and the body of a GET of path.
     */
    static Object[] get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8100" + path).openConnection();
        // getErrorStream may return null, which the in != null check in the loop handles.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) != -1;)
            out.write(buf, 0, n);
        // ISO-8859-1 maps each byte to exactly one character, so any body decodes without error.
        return new Object[] { new Integer(c.getResponseCode()), out.toString("ISO-8859-1") };
    }

    static void assertServes(String path, String[] parts) throws IOException {
        Object[] response = get(path);
        // The body goes into the failure message, so a server error page shows what went wrong.
        assertEquals(path + ":\n" + response[1], new Integer(200), response[0]);
        for (int i = 0; i < parts.length; i++)
            assertTrue(path + " lacks " + parts[i] + ":\n" + response[1],
                       ((String) response[1]).indexOf(parts[i]) != -1);
    }

    @Test
    public void testPagesOfTheDefaultApplication() throws Exception {
        assertServes("/jsp/index.jsp", new String[] { "items: 2, twice: 42", "included file: 4",
            "time: 86400000", "Hello, one!", "QUIET WORDS", "[1][2][3]", "included page, from index" });
        assertServes("/jsp/forward.jsp", new String[] { "included page, from forward" });
        assertServes("/jsp/plugin.jsp", new String[] { "<OBJECT", "Clock.class", "zone=\"UTC\"",
            "No Java plug-in" });
        assertServes("/jsp/document.jsp", new String[] { "XML syntax: 3 big", "Hello, document!" });
        assertServes("/jsp/fail.jsp?fail=1", new String[] { "error page: fail.jsp was asked to fail" });
    }

    @Test
    public void testTagFilesThatBufferAndLoop() throws Exception {
        // The tag files go in a folder named like the page's taglib uri, next to the page.
        File tags = new File(pages, "tags-test");
        File page = new File(pages, "tags-test.jsp");
        try {
            // With times 3, each pass after the body decrements it: n becomes 2, 1, then 0. The
            // body repeats while n > 0, so x is printed three times.
            TagLibraryLookupTest.write(tags, "loop.jst", "<%@ tag type=\"LOOPING\" method=\"AFTER_BODY\" %>"
                + "<%@ attribute name=\"times\" %><% int n = Integer.parseInt(times) - 1;"
                + " times = String.valueOf(n); if (n > 0) returnValue = EVAL_BODY_AGAIN; %>");
            // A buffered tag: its body is collected first, then printed upper-cased, so quiet
            // becomes QUIET.
            TagLibraryLookupTest.write(tags, "shout.jst", "<%@ tag type=\"BUFFERED\" %>"
                + "<%= bodyContent.getString().toUpperCase() %>");
            TagLibraryLookupTest.write(pages, page.getName(), "<%@ taglib prefix=\"t\" uri=\"tags-test\" %>"
                + "<t:loop times=\"3\">x</t:loop> <t:shout>quiet</t:shout>");
            assertServes("/jsp/tags-test.jsp", new String[] { "xxx QUIET" });
        } finally {
            new File(tags, "loop.jst").delete();
            new File(tags, "shout.jst").delete();
            tags.delete();
            page.delete();
        }
    }

    @Test
    public void testChangedAndBrokenPages() throws Exception {
        File page = new File(pages, "changed-test.jsp");
        try {
            TagLibraryLookupTest.write(pages, page.getName(), "<%= \"first\" %>");
            assertServes("/jsp/changed-test.jsp", new String[] { "first" });
            // Sleeping past a second and then pushing the modification time 2 s ahead makes the
            // rewrite visible even where file times have one-second resolution.
            Thread.sleep(1100);
            TagLibraryLookupTest.write(pages, page.getName(), "<%= \"second\" %>");
            page.setLastModified(System.currentTimeMillis() + 2000);
            assertServes("/jsp/changed-test.jsp", new String[] { "second" });

            TagLibraryLookupTest.write(pages, page.getName(), "line 1\n<% int i = ; %>");
            // 4 s ahead of now lies past the 2 s mark set before, so the page counts as changed
            // again.
            page.setLastModified(System.currentTimeMillis() + 4000);
            Thread.sleep(1100);
            Object[] response = get("/jsp/changed-test.jsp");
            assertEquals(new Integer(500), response[0]);
            String body = (String) response[1];
            assertTrue(body, body.indexOf("could not be compiled") != -1 && body.indexOf("/jsp/changed-test.jsp:2") != -1);
        } finally {
            page.delete();
        }
    }

    @Test
    public void testParamValuesReachTheIncludedPageWhole() throws Exception {
        File page = new File(pages, "params-test.jsp");
        try {
            TagLibraryLookupTest.write(pages, page.getName(), "<jsp:include page=\"included.jsp\">"
                + "<jsp:param name=\"from\" value=\"<%= \\\"a&b=c+d e%41\\u00e9\\\" %>\"/></jsp:include>");
            assertServes("/jsp/params-test.jsp", new String[] { "from a&b=c+d e%41\u00e9</p>" });
        } finally {
            page.delete();
        }
    }
}
