/*
 * Checks which request paths FilterMapping accepts for exact, path-prefix and extension URL
 * patterns, and that servlet-name mappings match by name alone. It then builds a FilterManager
 * from filters-web.xml, using proxy objects for the security, logger and request interfaces, and
 * checks the chain built for a request under /docs.
 */
package jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.security.WebAppSecurity;

import solberel.logger.Logger;

/**
 * Which requests a filter mapping (and so a security constraint's pattern) applies to, and the
 * order of the filters in a chain.
 */
public class FilterMappingTest
{
    private static boolean applies(String map, String path)
    {
        return new FilterMapping(map, FilterMapping.URL_MAPPING, null).applyMapping(path, null);
    }

    @Test
    public void matchesExactPathAndExtensionPatterns()
    {
        assertTrue(applies("/hello", "/hello"));
        assertFalse(applies("/hello", "/hello/x"));
        assertTrue(applies("/*", "/anything/at/all"));
        // A path-prefix pattern also matches the bare prefix without the trailing slash, but not a
        // longer segment such as /secured.
        assertTrue(applies("/secure/*", "/secure"));
        assertTrue(applies("/secure/*", "/secure/a/b.html"));
        assertFalse(applies("/secure/*", "/secured/a.html"));
        assertTrue(applies("*.jsp", "/a/b.jsp"));
        // An extension pattern must match the whole extension, so .jspx does not fit *.jsp.
        assertFalse(applies("*.jsp", "/a/b.jspx"));
        // A null path matches no URL pattern and raises no exception.
        assertFalse(applies("/hello", null));
    }

    @Test
    public void matchesServletNamesOnlyByName()
    {
        FilterMapping byName = new FilterMapping("SampleServlet", FilterMapping.SERVLET_NAME, null);
        assertTrue(byName.applyMapping("/whatever", "SampleServlet"));
        // A servlet-name mapping ignores the path: the same text passed as a path does not match
        // when no servlet name is given.
        assertFalse(byName.applyMapping("/SampleServlet", null));
    }

    /** An object of the interface whose methods answer nothing, or what the path asks for. */
    private static Object stub(Class type, final String servletPath)
    {
        // Every method answers null except three kinds: getServletPath returns the given path,
        // Iterator methods return an empty iterator, and boolean methods return false, because a
        // proxy returning null for a primitive result throws.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class r = method.getReturnType();
                if (method.getName().equals("getServletPath"))
                    return servletPath;
                if (r == java.util.Iterator.class)
                    return Collections.EMPTY_LIST.iterator();
                return (r == Boolean.TYPE) ? (Object) Boolean.FALSE : null;
            }
        });
    }

    @Test
    public void chainsTheMatchingFiltersInMappingOrder() throws Exception
    {
        WebAppMetaData metaData = new WebAppMetaData();
        metaData.importXML(getClass().getResource("filters-web.xml"));
        FilterManager manager = FilterManager.create(null, metaData,
            (WebAppSecurity) stub(WebAppSecurity.class, null), (Logger) stub(Logger.class, null),
            getClass().getClassLoader());
        FilterChain chain = (FilterChain) manager.getFilterChain(new ForbiddenServlet(),
            (HttpServletRequest) stub(HttpServletRequest.class, "/docs/a.txt"));
        // Exactly two filters must apply to /docs/a.txt. The chain holds the filter instances
        // themselves, compared by identity with the ones the manager made, with Second ahead of
        // First.
        assertEquals(2, chain.chain.size());
        assertSame(((FilterObject) manager.filterObjects.get("Second")).getFilter(), chain.chain.get(0));
        assertSame(((FilterObject) manager.filterObjects.get("First")).getFilter(), chain.chain.get(1));
    }
}
