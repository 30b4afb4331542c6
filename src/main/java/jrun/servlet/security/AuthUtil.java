/*
 * Static helpers that store a form-login state (new user, in progress, valid) under one session
 * attribute. They also find the URI of the resource being served, even inside an include.
 */
package jrun.servlet.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Shared utility methods for web application authentication
 */
public class AuthUtil
{
    public static final String AUTH_STATE = "cydarex.jrun.security.authenticationState";
    public static final Integer AUTH_STATE_NEW_USER = new Integer(0); 
    public static final Integer AUTH_STATE_IN_PROGRESS = new Integer(1);
    public static final Integer AUTH_STATE_VALID = new Integer(2);

    /**
     * Save authentication state in an HttpSession
     */
    public static void saveState(HttpSession session, Integer state)
    {
        if(session != null){
            // A null state removes the attribute, and a null session is silently ignored.
            if(state == null) {
                session.removeAttribute(AUTH_STATE);
            }
            else {
                session.setAttribute(AUTH_STATE,state);
            }
        }
    }

    /**
     * Get authentication state, default is AUTH_STATE_NEW_USER
     */
    public static Integer getState(HttpSession session)
    {
        Integer state = null;
        if (session != null)
          state = (Integer) session.getAttribute(AUTH_STATE);
        // A missing session and a missing attribute both give AUTH_STATE_NEW_USER, so callers
        // never get null.
        if (state == null)
          state = AUTH_STATE_NEW_USER;
        return state;
    }

    public static String getRequestURI(HttpServletRequest request)
    {
        // During a RequestDispatcher include the container sets this attribute to the included
        // resource's URI, so it takes precedence over the outer request's URI.
        String uri = (String)
                request.getAttribute("javax.servlet.include.request_uri");
        if (uri == null) {
            uri = request.getRequestURI();
        }
        return uri;
    }
}
