/*
 * Gives each request thread an empty clsServed list in DynamicClassLoader before the rest of the
 * chain runs, so class names the slave loader records as served in one request are not treated as
 * already served in the next.
 */
package solberel.util;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Resets the per-thread list of classes served by the DynamicClassLoader
 * for each request.
 */

public class DynamicClassLoaderFilter implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request,
                         ServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        ThreadLocal clsServed =  DynamicClassLoader.clsServed;
        // The list is created once per thread and then cleared, since a reused thread keeps its
        // old list.
        if (clsServed.get() == null) {
            clsServed.set(new ArrayList());
        } else {
            ((ArrayList)clsServed.get()).clear();
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
