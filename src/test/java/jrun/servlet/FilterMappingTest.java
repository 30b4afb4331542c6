package jrun.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which requests a filter mapping (and so a security constraint's pattern) applies to.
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
        assertTrue(applies("/secure/*", "/secure"));
        assertTrue(applies("/secure/*", "/secure/a/b.html"));
        assertFalse(applies("/secure/*", "/secured/a.html"));
        assertTrue(applies("*.jsp", "/a/b.jsp"));
        assertFalse(applies("*.jsp", "/a/b.jspx"));
        assertFalse(applies("/hello", null));
    }

    @Test
    public void matchesServletNamesOnlyByName()
    {
        FilterMapping byName = new FilterMapping("SampleServlet", FilterMapping.SERVLET_NAME, null);
        assertTrue(byName.applyMapping("/whatever", "SampleServlet"));
        assertFalse(byName.applyMapping("/SampleServlet", null));
    }
}
