package jrun.servlet.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jrun.servlet.JRunResponse;

/**
 * Filter to add page timing content at the bottom of the page, unless the
 * response content type is not one of the required types.
 * <p>
 * Init Parameters
 * <ul>
 * <li><em>mimeTypes</em>: A comma separated list of mime types for which
 *                         we want to display page timing at the bottom.
 *                         A trailing wildcard matches any prefix, so you
 *                         can specify image/* for all images.  Defaults
 *                         to text/*.
 * <li><em>statsPage</em>: A context relative page as the page to include.
 *                         Defaults to /JRunStatistics.
 * </ul>
 */
public class TimingFilter implements Filter {
    protected List mimeTypes = new ArrayList();
    protected String statsPage;
    protected FilterConfig filterConfig;
    
    /**
     * This attribute is set on the ServletRequest object after the filter
     * instance has processed the request.  The elapsed time value is of type
     * java.lang.Long.
     */
    public static final String ELAPSED_TIME_ATTRIBUTE = "jrun.servlet.filters.TimingFilter.elapsed";
    
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        String list = filterConfig.getInitParameter("mimeTypes");
        if (list == null) {
            list = "text/*";
        }
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreElements()) {
            String s = ((String)st.nextElement()).trim();
            mimeTypes.add(s);
        }
        statsPage = filterConfig.getInitParameter("statsPage");
        if (statsPage == null) {
            statsPage = "/JRunStatistics";
        }
    }
    
    public void doFilter(ServletRequest request,
            ServletResponse response, FilterChain chain)
            throws IOException, ServletException {


        //
        // Start our timer
        //
        long startTime = System.currentTimeMillis();
        
        // Let the rest of the chain (with the target page) execute, then come
        // back to us before returning to the calling source...
        //
        chain.doFilter(request, response);

        // See if we really need to do anything.
        //
        if (request.getAttribute(ELAPSED_TIME_ATTRIBUTE) != null) {
            return;
        }
        
        // See if we are dealing with a valid response object.
        //
        if (!(response instanceof JRunResponse)) {
            return;
        }
        
        // See if the response content type matches the content type for
        // which we need to operate.
        //
        JRunResponse jresponse = (JRunResponse)response;
        String contentType = jresponse.getContentType();
        
        // Without a content type there is nothing to match
        //
        if (contentType == null) {
            return;
        }
        
        // See if there is anything after a delimiter we want to chop off
        //
        int pos = contentType.indexOf(";");
        // Parameters are dropped, so "text/html; charset=UTF-8" is matched as "text/html". A type
        // without ';' is matched as given, untrimmed.
        if (pos >= 0) {
            contentType = contentType.substring(0, pos).trim();
        }
        
        // Now let's see if the content type matches
        //
        if (!match(contentType, mimeTypes)) {
            return;
        }
        
        // The time covers the rest of the chain and the checks above. It does not cover the stats
        // page include below.
        long elapsed = System.currentTimeMillis() - startTime;
        // This is set before the include, so a pass of this filter reached through the include
        // sees it and returns early.
        request.setAttribute(ELAPSED_TIME_ATTRIBUTE, new Long(elapsed));
        
        // Include the request...
        //
        try {
            RequestDispatcher rd = request.getRequestDispatcher(statsPage);
            rd.include(request, response);
        } catch (Exception ex) {//dispatch failed
            // A failed include is only logged, and the page already written is still returned.
            filterConfig.getServletContext().log(ex.getMessage());
        }
    }
    
    protected boolean match(String s, List list) {
        boolean rc = false;
        if (s != null) {
            Iterator iterator = list.iterator();
            while (!rc && iterator.hasNext()) {
                String entry = (String) iterator.next();
                rc = s.equals(entry);
                if (!rc) {
                    if (entry.equals("*")) {
                        rc = true;
                    } else if (entry.endsWith("*")) {
                        rc = s.startsWith(entry.substring(0, entry.length() - 1));
                    }
                }
            }
        }
        return rc;
    }
    
    public void destroy() { }
}
