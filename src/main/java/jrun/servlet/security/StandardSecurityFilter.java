package jrun.servlet.security;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Collection;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;
import jrun.servlet.http.SSL;

import solberel.util.RB;
import solberel.util.Trace;

/**
 *  Represents a user-configured web.xml security filter.
 *  Basic, Digest, Form and client certificate auth in here.
 *
 */
public class StandardSecurityFilter implements SecurityFilter {

    // per security filter data.  A new one is created for each security filter
    private FilterConfig config;
    /**
     * Used only for log and trace output.
     */
    private String mapping;
    /**
     * Key used to look up this filter's WebResourceCollection on every request.
     */
    private String resourceName;

    // global data.  Same for all this web application's filters
    private WebAppSecurity appSecurity;
    private SSL ssl;
    private String authenticationType;
    private String loginPage;
    private String errorPage;

    /**
     *  Creates a new security filter
     */
    public StandardSecurityFilter (String mapping, String resourceName, WebAppSecurity appSecurity)
    {
	this.mapping = mapping;
	this.resourceName = resourceName;
	this.appSecurity = appSecurity;
	// The auth method is read once at construction and is shared by every request through this
	// filter.
	this.authenticationType = appSecurity.getWebAppMetaData().getLoginConfig().getAuthMethod();

	if (Trace.websecurity) {
	    Trace.trace("created " + this.toString());
	}

        // cache a copy of these per filter
        loginPage = appSecurity.getLoginPage();
        // Login page, error page and SSL settings are cached per filter at construction.
        errorPage = appSecurity.getErrorPage();
        ssl = appSecurity.getSSL();
    }

    /**
     *  Called by the web container to indicate to a filter that it is being
     *  taken out of service.
     */
    public void destroy() { }

    /**
     *  Called by the web container to indicate to a filter that it is being
     *  placed into service.
     */
    public void init(FilterConfig config) {
	this.config = config;
    }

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
	boolean shouldService = authenticate(resourceName, request, response);

	if (shouldService) {
	    chain.doFilter (request, response) ;
	}
    }

    /**
     *  Authenticate this request/response.
     */
    boolean authenticate(String resourceName,
			 ServletRequest  sRequest,
			 ServletResponse sResponse)
	throws ServletException, IOException {

	ForwardRequest request = null;
	JRunResponse response = null;
	try {
	    request = (ForwardRequest) sRequest;
	    response = (JRunResponse) sResponse;
	}
	catch (ClassCastException cce) {
	    if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
		appSecurity.getLogger().logError(cce);
		return false;
	    }
	    else {
		if (Trace.websecurity) Trace.trace("Not an HttpServlet");
		return true;
	    }
	}

	// Login and error pages bypass every constraint; otherwise the form login page itself would
	// require a login. This applies only to FORM auth.
	if (isLoginOrErrorPage(request)) {
	    if (Trace.websecurity) {
		Trace.trace("Current page is a login or error page");
	    }
	    return true;
	}

	// Check for method match
	WebResourceCollection resource = appSecurity.getResource(resourceName);
	// Methods outside the constrained list pass unchecked.
	if (!methodMatches(resource.getMethods(), request)) {
            if (Trace.websecurity) {
                Trace.trace("Method " + request.getMethod() + " doesn't match");
            }
            return true;
        }

	// Check transport guarantee (if any)
	if (!transportValid(resource.getTransport(), request, response)) {
	    // transportValid has already sent either a redirect or an error.
	    return false;
	}

	// Check if no roles are specified
	Collection roles = resource.getRoles();
	// Both a null and an empty role collection let the request through without authentication.
	if (noRoles(roles, response)) {
	    if (Trace.websecurity) {
		Trace.trace("No roles are specified");
	    }
	    return true;
	}

	// Check if the user is already logged in and has the correct role
	Principal p = request.getUserPrincipal();
	// An already-authenticated user without a matching role gets 403 rather than a new login
	// prompt.
	if (p != null) {
	    if (appSecurity.isAuthorized(p, roles)) {
		return true;
	    }
	    else {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	    }
	}

	boolean shouldService = authenticateByType(authenticationType, appSecurity, request, response, resource);

	return shouldService;
    }

    /**
     *  Authenticate this request by the specified authentication type
     */
    private boolean authenticateByType(String authenticationType,
				      WebAppSecurity appSecurity,
				      ForwardRequest request,
				      JRunResponse response,
				      WebResourceCollection resource)
    {
	if (Trace.websecurity) {
	    Trace.trace(authenticationType + " authentication");
	}

	// Before proceeding, reset a previously valid authentication state
	HttpSession session = request.getSession();
	Integer state = AuthUtil.getState(session);
	// A VALID state from an earlier login is cleared before a new attempt. getSession() creates a
	// session if there is none.
	if (state.equals(AuthUtil.AUTH_STATE_VALID)) {
	    AuthUtil.saveState(session, null);
	}

	// See which type of authentication to use
	if (HttpServletRequest.FORM_AUTH.equals(authenticationType)) {
	    return FormAuthentication.authenticate(appSecurity, request, response, resource);
	}
	else if (HttpServletRequest.CLIENT_CERT_AUTH.equals(authenticationType) ||
		 "CLIENT-CERT".equals(authenticationType)) {
	    // Reached for either the CLIENT_CERT_AUTH constant or the web.xml spelling "CLIENT-CERT".
	    return ClientCertAuthentication.authenticate(appSecurity, request, response, resource.getRoles());
	}
	else if (HttpServletRequest.BASIC_AUTH.equals(authenticationType)) {
	    return BasicAuthentication.authenticate(appSecurity, request, response, resource);
	}
	else if (HttpServletRequest.DIGEST_AUTH.equals(authenticationType)) {
	    return DigestAuthentication.authenticate(appSecurity, request, response, resource.getRoles());
	}
	else {
	    // Web app setup error
	    try {
		// Any other auth method is a configuration error. The request gets 500 with the method
		// name in the message and is not served.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				   RB.getString(this, "WebAppAuthentication.InvalidType", authenticationType));
	    }
	    catch (IOException ioe) {
		appSecurity.getLogger().logError(ioe);
	    }
	    return false;
	}
    }

    /**
     *  Checks to see if this request is for a login or error page
     */
    protected boolean isLoginOrErrorPage(HttpServletRequest request) {

	boolean lePage = false;
	if (HttpServletRequest.FORM_AUTH.equals(authenticationType)) {

	    // The match is exact and case-sensitive after the context path is removed. For example,
	    // with context "/shop", the URI "/shop/login.jsp" becomes "/login.jsp", which matches a
	    // login page of "/login.jsp".
	    String uri = AuthUtil.getRequestURI(request);

	    // strip the webapp path
	    String webappPath = request.getContextPath();
	    if (webappPath != null && webappPath.length() > 0) {
		if (uri.startsWith(webappPath)) {
		    uri = uri.substring(webappPath.length());
		}
	    }

	    if ((loginPage != null && loginPage.equals(uri)) ||
		(errorPage != null && errorPage.equals(uri))) {
		lePage = true;
	    }
	}
	return lePage;
    }


    /**
     *  Checks to see if this servlet has specified any HTTP methods that have constraints
     */
    protected boolean methodMatches(Collection methods, HttpServletRequest request) {
        String method = request.getMethod();
	boolean methodMatch = false;
	// A null list means every HTTP method is constrained.
	if (methods == null) {
	    methodMatch = true;
	}
	else {
	    // the constrained methods are matched against the upper-cased request method
	    method = method.toUpperCase();
	    methodMatch = methods.contains(method);
	}
	return methodMatch;
    }


    /**
     *  Checks to see if this request must be protected by SSL
     */
    protected boolean transportValid(String transGuarantee, ForwardRequest request, JRunResponse response)
        throws IOException {
        
        boolean transportValid = true;
        // Null or exactly "NONE" means no transport check; any other value requires a secure
        // request.
        if (transGuarantee != null && 
            !"NONE".equals(transGuarantee)) {
            if (!request.isSecure()) {
                // Redirect must be via SSL
                transportValid = false;
                // Without an SSL connector no redirect target exists, so the request gets 500.
                if (ssl == null) {
                    appSecurity.getLogger().logError(RB.getString(this, "StandardSecurityFilter.SSLNotFound"));
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request.getRequestURI());
                }
                else {
                    int redirectPort = ssl.getPort();
                    String protocol = "https";
                    String host = request.getServerName();
                    StringBuffer file = new StringBuffer(request.getRequestURI());
                    String requestedSessionId = request.getRequestedSessionId();
                    // The session id is kept in the path only when the client sent it in the URL,
                    // so the session continues after the switch to https.
                    if (requestedSessionId != null && request.isRequestedSessionIdFromURL()) {
                        file.append(";jsessionid=");
                        file.append(requestedSessionId);
                    }
                    String queryString = request.getQueryString();
                    if (queryString != null) {
                        file.append('?');
                        file.append(queryString);
                    }
                    URL url = null;
                    try {
                        // The target combines https, the same host name, the SSL port, the request
                        // URI, an optional ";jsessionid=" part and an optional "?" plus query
                        // string.
                        url = new URL(protocol, host, redirectPort, file.toString());
                        if (Trace.websecurity) {
                            Trace.trace("  Redirecting to " + url.toString());
                        }
                        response.sendRedirect(url.toString());
                    } catch (MalformedURLException e) {
                        appSecurity.getLogger().logError(RB.getString(this, "StandardSecurityFilter.NoSSLURLCreated"), e);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request.getRequestURI());
                    }
                }
            }
        }
        
        // False both after a redirect and after an error response; true only when no redirect or
        // error was needed.
        return transportValid;
    }


    /**
     *  Checks to see if any roles were specified for this servlet
     */
    protected boolean noRoles(Collection roles, HttpServletResponse response) {

	boolean noRoles = false;

	// A null or empty collection both count as no roles.
	if (roles == null || roles.size() == 0) {
	    noRoles = true;
	}
	return noRoles;
    }

    public String toString() {
	return "SecurityFilter with mapping " + mapping;
    }

}
