package jrun.servlet.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;

import solberel.util.Trace;

/**
 *  This filter is run only on j_security_check requests during form authentication.
 */
public class JSecurityCheckFilter implements SecurityFilter {

    private String mapping = "/*";

    // global data.  Same for all this web application's filters
    private WebAppSecurity appSecurity;

    /**
     *  Creates a new security filter
     */
    public JSecurityCheckFilter (WebAppSecurity appSecurity) {
        this.appSecurity = appSecurity;

        if (Trace.websecurity) {
            Trace.trace("created " + this.toString());
        }
    }


    /**
     *  Called by the web container to indicate to a filter that it is being
     *  taken out of service.
     */
    public void destroy() { }

    /**
     *  Called by the web container to indicate to a filter that it is being
     *  placed into service.
     *
     *  Nothing is done in this method.
     */
    public void init(FilterConfig config) { }

    /**
     *  Get the string mapping of this securityFilter for logging purposes
     */
    public String getMapping() {
	return mapping;
    }

    /**
     * The doFilter method of the Filter is called by the container each time
     * a request/response pair is passed through the chain due
     * to a client request for a resource at the end of the chain.
     */
    public void doFilter (ServletRequest  request,
			  ServletResponse response,
			  FilterChain chain )
	throws ServletException, IOException {

	if (Trace.websecurity) {
	    Trace.trace("Running " + this.toString());
	}

	// do authentication first
	boolean shouldService = authenticate(request, response);

	// On false the rest of the chain and the target resource are skipped for this request.
	if (shouldService) {
	    chain.doFilter(request, response) ;
	}
    }

    /**
     *  Authenticate this request/response.
     */
    boolean authenticate(ServletRequest  sRequest,
			 ServletResponse sResponse)
    {
	ForwardRequest request = null;
	JRunResponse response = null;
	try {
	    // Both casts must succeed. A request or response that is not of the JRun types passes
	    // through without any check.
	    request = (ForwardRequest) sRequest;
	    response = (JRunResponse) sResponse;
	}
	catch (ClassCastException cce) {
            // not a JRun request/response; let it through
	    return true;
	}

        if(isJSecurityCheck(request)) {
            // mark the authentication as in progress before authenticating
            HttpSession session = request.getSession(true);
            // getSession(true) creates a session if none exists, so the in-progress state is
            // stored before FormAuthentication runs.
            AuthUtil.saveState(session, AuthUtil.AUTH_STATE_IN_PROGRESS);
            if(Trace.websecurity) {
                Trace.trace("Current page is a j_security_check");
            }

            return FormAuthentication.authenticate(appSecurity, request, response, null);
        }

        return true;
    }

    /** Is this request a j_security_check request? */
    static public boolean isJSecurityCheck(HttpServletRequest req) {
	// Uses the full request URI rather than getServletPath(), which
	// excludes the webapp path; only the last path segment is compared,
	// without any path parameters.
	String uri = req.getRequestURI();
	// The comparison is exact and case-sensitive. For example,
	// "/app/j_security_check;jsessionid=x" becomes "j_security_check;jsessionid=x" and then
	// "j_security_check", which matches, while "/app/j_security_check/x" does not.
	int pos = uri.lastIndexOf("/");
	if (pos >= 0) {
	    uri = uri.substring(pos+1);
	}
	pos = uri.indexOf(";");
	if (pos >= 0) {
	    uri = uri.substring(0,pos);
	}
	return uri.equals("j_security_check");
    }

    public String toString() {
	return "JSecurityCheckFilter with mapping " + mapping;
    }

}
