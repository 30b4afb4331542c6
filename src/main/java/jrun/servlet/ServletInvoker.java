/*
 * Runs one servlet as a step in an invocation chain. setupServlet supplies the servlet, its name
 * and filter manager, and the web application comes from the constructor or init. Its service
 * method does nothing, so requests arrive through invoke instead. invoke tags any forward request
 * with the servlet name, can reload the servlet, wraps it in a filter chain, calls it, then hands
 * the request to the next chain step.
 */
package jrun.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import solberel.util.Trace;

public class ServletInvoker extends GenericServlet implements Invoker {
	
	private Servlet servlet;
	private String servletName;
	private FilterManager filterMgr;
    // Used to reload the servlet when the web application has reload enabled.
    private WebApplication webapp;
    
    public ServletInvoker () {
    }

    public ServletInvoker (WebApplication value) {
        webapp = value;
    }
	
	/**
	 * Replaces any web application given to the constructor; the cast throws ClassCastException
	 * unless the config is a JRunServletConfig.
	 */
	public void init () {
	    JRunServletConfig jconfig = (JRunServletConfig) getServletConfig();
        webapp = jconfig.getWebApplication();
    }
	
    public void setupServlet (Servlet servlet, String servletName, FilterManager mgr) {
        filterMgr = mgr;
        this.servlet = servlet;
        this.servletName = servletName;
    }
    
    public void service (ServletRequest req, ServletResponse res) {
		// Does nothing; requests go through invoke.
	}
    
	public void invoke (HttpServletRequest req, HttpServletResponse res, InvokerChain chain) throws IOException, ServletException {

		if (Trace.debug) {
			Trace.trace("invoking servlet "+servlet.getClass().getName());
		}
        
		// Only one HttpServletRequestWrapper level is unwrapped, so a ForwardRequest wrapped
		// deeper keeps its old servlet name.
		if (req instanceof ForwardRequest) {            
			((ForwardRequest) req).setServletName(servletName);
		}
        else if (req instanceof HttpServletRequestWrapper) {
            ServletRequest r = ((HttpServletRequestWrapper)req).getRequest();
            if (r instanceof ForwardRequest) {
                ((ForwardRequest) r).setServletName(servletName);
            }
        }

        // With reload on, each call reloads the servlet and overwrites the field, passing the same
        // name for both arguments.
        if (webapp != null && webapp.getReload()) {
            servlet = webapp.loadServlet(servletName, servletName);
        }
        if (servlet == null) {
            // No servlet is loaded.
            throw new FileNotFoundException();
        }
        // Run this servlet through the filters.
        Servlet s = servlet;
        // Without a filter manager the servlet is called directly.
        if (filterMgr != null) {
            s = filterMgr.getFilterChain(servlet, req);
        }
        s.service(req, res);
		// Runs only after service returns normally; an exception from the servlet or a filter
		// skips the rest of the chain.
		chain.invokeNext(req, res);
	}

    public String toString() {
        return super.toString() + " target=" + servlet;
    }
}
