/*
 * Runs forward and include for a target chosen by name rather than by URL path. The constructor
 * points the dispatcher at the ServletInvoker class and carries the requested name as the path
 * info. Both operations follow the same sequence. They switch the thread's context class loader to
 * the web application's loader and wrap the caller's request in a ForwardRequest that keeps its
 * original URI and path parts. They then invoke the target and, in a finally block, rebind the
 * response's previous request and restore the caller's class loader.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.servlet.security.WebAppSecurity;

public final class JRunNamedDispatcher extends JRunRequestDispatcher {

    JRunNamedDispatcher(String contextPath, String dispatchName,
                        WebApplicationService webapp, WebAppSecurity appSecurity) {

        super(contextPath, webapp, appSecurity);
        // servletName and target both name the ServletInvoker class; the name passed to the
        // constructor travels as pathInfo instead.
        servletName = target = ServletInvoker.class.getName();
        pathInfo = dispatchName;
        init(null);
    }

    public void forward(ServletRequest request,
			ServletResponse response)
	throws ServletException, IOException {
        // Saved first so the finally block can put the caller's loader back even when the target
        // throws.
        ClassLoader oldClassLoader =
                Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
	HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        // The wrapper keeps the incoming request's own URI, context path, servlet path, path info
        // and query string, and adds this dispatcher's params.
        ForwardRequest frequest =
	    ForwardRequest.create(httpRequest, httpResponse, webapp,
                                  httpRequest.getRequestURI(),
                                  httpRequest.getContextPath(),
                                  httpRequest.getServletPath(),
                                  httpRequest.getPathInfo(),
                                  httpRequest.getQueryString(), params);
        // When a JSP path is configured, the target can read it as the jrun.servlet.jsp.path
        // request attribute.
        if (servletJSPPath != null) {
	    frequest.setAttribute("jrun.servlet.jsp.path", servletJSPPath);
	}
        JRunResponse jresponse = getJRunResponse(httpResponse);
        // The request currently bound to the JRunResponse is remembered so the finally block can
        // rebind it once the forward returns.
        HttpServletRequest oldfrequest = jresponse.getRequest();
        try {
            forwardInvoke(frequest, httpResponse);
        }
        finally {
            jresponse.setRequest(oldfrequest);
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }


    public void include(ServletRequest request,
		 ServletResponse response)
	throws ServletException, IOException {
        ClassLoader oldClassLoader =
                Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
	HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        ForwardRequest frequest =
	    ForwardRequest.create(httpRequest, httpResponse, webapp,
                                  httpRequest.getRequestURI(),
                                  httpRequest.getContextPath(),
                                  httpRequest.getServletPath(),
                                  httpRequest.getPathInfo(),
                                  httpRequest.getQueryString(), params);
        if (servletJSPPath != null) {
	    frequest.setAttribute("jrun.servlet.jsp.path", servletJSPPath);
	}

	// Output goes through an include response built from the caller's response, while the
	// JRunResponse is taken from the original response so its bound request can be swapped.
	HttpServletResponse iresponse = getIncludeResponse(httpResponse);
        JRunResponse jresponse = getJRunResponse(httpResponse);
        HttpServletRequest oldfrequest = jresponse.getRequest();
        // For the length of the include, the JRunResponse reports the wrapper as its request; the
        // finally block restores the previous one.
        jresponse.setRequest(frequest);
        try {
            invokeNext(frequest, iresponse);
        }
        finally {
            jresponse.setRequest(oldfrequest);
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }
}
