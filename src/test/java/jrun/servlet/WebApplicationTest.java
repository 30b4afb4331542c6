/*
 * Sends HTTP requests to the running server's default application and checks the servlet, filter,
 * listener and error pages. It checks that form parameters survive a body read through the reader.
 * A last test builds a bare web application in memory, registers servlet mappings and checks which
 * mapping a dispatcher picks for each URI, with the servlet path and path info it splits off.
 */
package jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import solberel.kernel.TestServer;

import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

/**
 * The default web application's servlet, filter, listener and error pages, and the rules that
 * map a request path to a servlet.
 */
public class WebApplicationTest
{
    @Test
    public void runsTheMappedServletThroughItsFilter() throws Exception
    {
        // Http performs the request and exposes the status, the status line, the headers and the
        // body.
        Http hello = Http.get("/hello");
        // A 200 means the mapped servlet ran without the error page.
        assertEquals(200, hello.status);
        // the servlet's init parameter
        assertTrue(hello.body.startsWith("Hello from the default application"));
        // the attribute the context listener set at start
        assertTrue(hello.body.indexOf("started: null") == -1);
        assertTrue(hello.body.indexOf("started: ") != -1);
        // the filter on /hello/* includes the footer after the servlet's text
        assertTrue(hello.body.trim().endsWith("-- footer included by TimingFilter"));
    }

    @Test
    public void showsCustomErrorPages() throws Exception
    {
        Http failed = Http.get("/hello?fail=true");
        // The whole status line is compared, so the protocol version and the reason phrase are
        // checked too.
        assertEquals("HTTP/1.0 500 Internal Server Error", failed.statusLine);
        assertTrue(failed.body.indexOf("The page failed") != -1);

        Http missing = Http.get("/missing/page.txt");
        // The path matches no mapping, so this exercises the custom 404 page.
        assertEquals(404, missing.status);
        assertTrue(missing.body.indexOf("The page was not found") != -1);
    }

    @Test
    public void keepsFormParametersAfterTheBodyIsReadThroughTheReader() throws Exception
    {
        // The same first request that the proxy test uses to wait for the applications to be
        // deployed, made before the page is written.
        Http.get("/index.html");
        File page = new File(TestServer.getRootDirectory(), "servers/default/default-app/reader-test.jsp");
        try {
            FileWriter w = new FileWriter(page);
            // The page reads the first body line through the reader and then asks for parameter a,
            // so the parameters must already have been parsed from the body before the reader
            // consumed it.
            w.write("body <%= request.getReader().readLine() %>, a <%= request.getParameter(\"a\") %>");
            w.close();
            Http posted = Http.request("POST", "/reader-test.jsp",
                new String[] { "Content-Type: application/x-www-form-urlencoded" }, "a=1&b=2");
            assertEquals(posted.body, 200, posted.status);
            assertTrue(posted.body, posted.body.indexOf("body a=1&b=2, a 1") != -1);
        } finally {
            // Deleted in finally, so the page never stays behind in the shipped application
            // folder.
            page.delete();
        }
    }

    /**
     * Registers a servlet mapping from a name and a URL pattern to the servlet class's name.
     */
    private static void map(WebApplicationService webapp, String name, String path, Class servlet)
    {
        ServletMapping mapping = new ServletMapping();
        mapping.setName(name);
        mapping.setPath(path);
        mapping.setTarget(servlet.getName());
        mapping.setServlet(true);
        webapp.setServletMapping(mapping);
    }

    /**
     * The URI doubles as the assertion message, so a failure shows which request was dispatched
     * wrongly.
     */
    private static void assertDispatch(WebApplicationService webapp, String uri, String name,
                                       String servletPath, String pathInfo)
    {
        JRunRequestDispatcher rd = webapp.getDispatcher(uri, null);
        assertEquals(uri, name, rd.servletName);
        assertEquals(uri, servletPath, rd.servletPath);
        assertEquals(uri, pathInfo, rd.pathInfo);
    }

    @Test
    public void mapsExactThenPathThenExtensionThenDefault() throws Exception
    {
        // A web application with empty metadata and no server behind it; only its mapping and
        // dispatch logic are used.
        WebAppMetaData metaData = new WebAppMetaData();
        metaData.setJRunMetaData(new JRunWebAppMetaData());
        WebApplicationService webapp = new WebApplicationService(metaData);
        webapp.setClassLoader(getClass().getClassLoader());
        // The context path "/ctx" is stripped from each URI before patterns are matched.
        webapp.setContextPath("/ctx");
        // Mappings are registered out of precedence order, so the results below come from the
        // matching rules and not from insertion order.
        map(webapp, "default", "/", NotFoundServlet.class);
        map(webapp, "extension", "*.x", NotFoundServlet.class);
        map(webapp, "path", "/a/*", NotFoundServlet.class);
        map(webapp, "longer", "/a/b/*", NotFoundServlet.class);
        map(webapp, "exact", "/a/b", NotFoundServlet.class);

        assertDispatch(webapp, "/ctx/a/b", "exact", "/a/b", null);
        assertDispatch(webapp, "/ctx/a/b/c", "longer", "/a/b", "/c");
        assertDispatch(webapp, "/ctx/a/c/d", "path", "/a", "/c/d");
        assertDispatch(webapp, "/ctx/a", "path", "/a", null);
        // A path mapping outranks the "*.x" extension mapping.
        assertDispatch(webapp, "/ctx/a/q.x", "path", "/a", "/q.x");
        // An extension match takes the whole path as the servlet path.
        assertDispatch(webapp, "/ctx/z/q.x", "extension", "/z/q.x", null);
        assertDispatch(webapp, "/ctx/z/q.y", "default", "/z/q.y", null);
        // A path under WEB-INF dispatches to ForbiddenServlet even though "*.x" matches it.
        assertEquals(ForbiddenServlet.class.getName(), webapp.getDispatcher("/ctx/WEB-INF/x.x", null).getTarget());
        // The bare context path with no trailing slash dispatches to RedirectServlet.
        assertEquals(RedirectServlet.class.getName(), webapp.getDispatcher("/ctx", null).getTarget());
        // "/*" leaves the protected folder in the path info; below another path it is no such folder
        map(webapp, "all", "/*", NotFoundServlet.class);
        assertEquals(ForbiddenServlet.class.getName(), webapp.getDispatcher("/ctx/WEB-INF/x.x", null).getTarget());
        assertDispatch(webapp, "/ctx/a/WEB-INF/x", "path", "/a", "/WEB-INF/x");
    }
}
