package jrun.servlet.security;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;

import solberel.logger.Logger;
import solberel.util.RB;
import solberel.util.Trace;

public class FormAuthentication
{
    /** Magic name of the form login action. */
    public static final String J_SECURITY_CHECK = "j_security_check";
    /** Magic name for extracting attributes from POST. */
    public static final String AUTH_USERNAME = "j_username";
    /** Magic name for extracting attributes from POST. */
    public static final String AUTH_PASSWORD = "j_password";
    /** Session attribute name holding the requested page. */
    public final static String AUTH_REQUESTED = "jrun.security.requestedPage";

    /**
     * Drives the form-login state machine stored in the session. It always returns false: the
     * response is already committed by a redirect, forward or error, so the protected resource is
     * never served directly.
     */
    static boolean authenticate(WebAppSecurity appSecurity,
                ForwardRequest request,
                JRunResponse response,
                WebResourceCollection resource)
    {
        AuthenticatedUser user = null;

        try  {
            String uri = request.getRequestURI();
            String realuri = uri;
            if (realuri == null) {
                realuri = AuthUtil.getRequestURI(request);
            }

            /*
             * handle the following states
             *
             *  - user visits a page for the first time
             *  - user is submitting a login form
             *  - user is not found in roles database
             */
            String      requestedPage = null;
            HttpSession session = request.getSession(false);
            Integer     state = AuthUtil.getState(session);
            boolean     processed = false;
            
            // The credentials are checked only once a login page has been shown in this session,
            // which set the state to in-progress.
            if (state.equals(AuthUtil.AUTH_STATE_IN_PROGRESS)) {
                // we're logging in

                // check the username and password, these come from post variables
                String username = request.getParameter(AUTH_USERNAME);
                String password = request.getParameter(AUTH_PASSWORD);

                // check if the fields have empty values
                if ((username != null) && (password != null)) {
                    // Surrounding whitespace is stripped from both the user name and the password
                    // before authentication.
                    username = username.trim();
                    password = password.trim();

                    // The resource to authorize against comes from the session, saved when the
                    // login page was shown, not from the current request.
                    resource = appSecurity.getResource(getResourceName(session));
                    if (resource == null) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                RB.getString(appSecurity,
                                "WebAppAuthentication.ResourceEmpty"));
                        return false;
                    }

                    boolean authorized = false;
                    try {
                        user = appSecurity.authenticate(username, password,session);
                        authorized = appSecurity.isAuthorized(user.getPrincipal(), resource.getRoles());
                        // When authentication throws, user stays null and the code falls through
                        // to the error page.
                        user.setAuthType(HttpServletRequest.FORM_AUTH);
                    } catch (Exception e) {

                        Logger logger = appSecurity.getLogger();
                        if (logger.isDebugEnabled())
                            logger.logError(e);

                        logger.logInfo(RB.getString(appSecurity,
                               "WebAppAuthentication.UserAuthFailed", username,
                                getRequestedPage(session)));
                    }
                    
                    //
                    // We found the user BUT, they are not authorized to
                    // access the resource they have requested
                    //
                    if (user != null && !authorized) {
                        // The credentials were valid but the user lacks the roles, so the answer
                        // is 403 rather than the login or error page.
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return false;
                    }
                    else if (user != null){
                        state = AuthUtil.AUTH_STATE_VALID;
                        AuthUtil.saveState(session,state);

                        requestedPage = getRequestedPage(session);
                        if (requestedPage == null) {
                            // we couldn't find the requested page
                            state = AuthUtil.AUTH_STATE_NEW_USER;
                            // processed becomes true only if the error page was forwarded;
                            // otherwise the new-user branch below shows the login page again.
                            processed = sendErrorPage(appSecurity, response, request) || processed;
                        } else {
                            // we found the page
                            response.sendRedirect(response.encodeRedirectURL(requestedPage));
                            // Cleared after the redirect so it is not reused when state is saved
                            // below.
                            requestedPage = null;
                        }
                    } else {
                        // invalid username or password
                        state = AuthUtil.AUTH_STATE_NEW_USER;
                        processed = sendErrorPage(appSecurity, response, request) || processed;
                    }
                } else {
                    // one of the fields was null... this shouldn't happen
                    // I'll display the login page again.
                    appSecurity.getLogger().logError(
                            RB.getString(appSecurity, "FormAuthentication.NullFields"));
                    
                    state = AuthUtil.AUTH_STATE_NEW_USER;
                    // set requested page so we can redisplay this page again
                    requestedPage = uri;
                }
            }
            
            //
            // The first time the user accesses the secured resource or logs
            // off set the resource we're going to and redirect to the login
            // page
            //
            if (state.equals(AuthUtil.AUTH_STATE_NEW_USER) && !processed) {
                String authenticationLoginPage = appSecurity.getLoginPage();

                if (authenticationLoginPage == null) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           RB.getString(appSecurity, "FormAuthentication.MissingLoginPage"));
                } else {
                    requestedPage = realuri;
                    RequestDispatcher rd = request.getRequestDispatcher(authenticationLoginPage);
                        
                    if (rd == null) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                RB.getString(appSecurity, "FormAuthentication.ErrorLoadingLoginPage", authenticationLoginPage));                    
                    }
                    else {
                        state = AuthUtil.AUTH_STATE_IN_PROGRESS;
                        // A session is created here, because the login state and the requested
                        // page must survive until the form is posted.
                        session = request.getSession();
                        AuthUtil.saveState(session,state);
                        String resourceName = null;
            
                        if (resource != null) 
                            resourceName = resource.getResourceName();
                            
                        FormAuthentication.setRequestedPage(session,request, resourceName, requestedPage);
                            
                        if (Trace.websecurity)
                            Trace.trace("forwarding to login page " + authenticationLoginPage);
            
                        rd.forward(request, response);   
                    }
                }
            }

            // Saves the final state; this does nothing when no session exists.
            AuthUtil.saveState(session,state);
        } catch (Exception e) {
            appSecurity.getLogger().logError(RB.getString(appSecurity, 
                    "FormAuthentication.AuthFailed"), e);
        }

        return false;
    }

    /**
     * Returns true only when the error page was forwarded. Missing configuration or a missing
     * dispatcher sends a 500 and returns false.
     */
    private static boolean sendErrorPage(WebAppSecurity appSecurity, JRunResponse response, 
            ForwardRequest request) throws IOException, ServletException
    {
        boolean processed = false;
        String authenticationErrorPage = appSecurity.getErrorPage();

        if (authenticationErrorPage == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                   RB.getString(appSecurity, "FormAuthentication.MissingErrorPage"));
        } else {
            RequestDispatcher rd = request.getRequestDispatcher(authenticationErrorPage);
    
            if (rd != null) {
                rd.forward(request, response);
                processed = true;
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    RB.getString(appSecurity, "FormAuthentication.ErrorLoadingErrorPage", authenticationErrorPage));
            }
        }

        return processed;
    }

    /**
     * Set the requested page in a session. If the currently-requested page is
     * null, the stored page will be used.
     *
     * @param   session The user's session.
     * @param   request The current HTTP request.
     * @param   resourceName The resource being requested.
     * @param   requestedPage The current requested page.
     */
    protected static void setRequestedPage(HttpSession session, HttpServletRequest request,
                                         String resourceName, String requestedPage)
    {
       // A null requestedPage keeps the previously stored page, but the query string is always
       // taken from the current request.
       if (session != null) {
            RequestedPageAttributes attr =
                   (RequestedPageAttributes) session.getAttribute(AUTH_REQUESTED);

           if (attr != null && requestedPage == null) {
                requestedPage = attr.getPage();
            }

            // Don't store a null value in the attributes.
            if (requestedPage != null) {
                attr = new RequestedPageAttributes(requestedPage, resourceName, 
                                 request.getQueryString());
                session.setAttribute(AUTH_REQUESTED, attr);
            } else {
                session.removeAttribute(AUTH_REQUESTED);
            }
        }
    }

    /**
     * Return the page that the user previously requested. This is used after
     * the user has properly been authenticated.
     * @param session The session of the user.
     * @return The page that the user requested.
     */
    protected static String getRequestedPage(HttpSession session)
    {
        String requestedPage = null;
        
        RequestedPageAttributes attr =
            (RequestedPageAttributes) session.getAttribute(AUTH_REQUESTED);

        // Get the requested page from attributes.
        if (attr != null) {
            requestedPage = attr.getPage();
        }
        
        if (attr != null) {
            String queryStr = attr.getQueryString();
            if(queryStr!=null)
                requestedPage += "?" + queryStr;
        }

        return requestedPage;
    }

    /**
     * Return the name of the resource that the user previously requested.
     * This is used after the user has properly been authenticated.
     * @param session The session of the user.
     * @return The name of the requested resource.
     */
    protected static String getResourceName(HttpSession session)
    {
        String resourceName = null;
        
        RequestedPageAttributes attr =
            (RequestedPageAttributes) session.getAttribute(AUTH_REQUESTED);

        // Get the requested resource from attributes.
        if (attr != null) {
            resourceName = attr.getResourceName();
        }

        return resourceName;
    }

    /**
     * This class stores the attributes of the requested page.
     */
    static class RequestedPageAttributes implements Serializable
    {
        // Current requested page or the stored page to redirect to.
        private String page;

        // Resource name to which the page belongs.
        private String resourceName;
        
            // query string in the request
        private String queryString;

        /**
         * Creates an instance with the specified attributes.
         *
         * @param   page The page.
         * @param   resourceName The resource name to which the page belongs.
         * @param queryString query string in current request.
         *
         */
        public RequestedPageAttributes(String page, String resourceName, 
                String queryString)
        {
            this.page = page;
            this.resourceName = resourceName;
            this.queryString = queryString;
        }

        /** Get the page. */
        public String getPage() {
            return page;
        }

        /** Get the resource name to which the page belongs. */
        public String getResourceName() {
            return resourceName;
        }
        
        /** Get the query string. */
        public String getQueryString() {
            return queryString;
        }

        public String toString() {
            return "RequestedPageAttributes page= " + page +
                     ", resource name= " + resourceName +
                     ", query string=" + queryString;
        }
    }
}
