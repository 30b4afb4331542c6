/*
 * Wraps a request for one dispatch and answers path queries from the values fixed at construction.
 * Parameter calls merge this dispatch's container with the wrapped request, with this dispatch's
 * values first. Session and requested-id calls first walk the wrapper chain through getOuter; when
 * an enclosing ForwardRequest of the same application exists, the call is delegated to it,
 * otherwise the result is computed lazily and cached in this object's fields. User and role calls
 * build on getSession(false), so they never create a session. The response is used only to carry
 * the cookie of a newly created session.
 */
package jrun.servlet;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.security.AuthenticatedUser;
import jrun.servlet.session.JRunSession;
import jrun.servlet.session.Session;

import solberel.util.MultiKeyContainer;

/**
 * The request as one dispatch sees it: the paths and query of its target, the parameters of its
 * query string ahead of those of the request it wraps, and the session and user of the web
 * application. One is made for every dispatch; a forward or include inside the same application
 * shares the session state of the request it wraps.
 */
public class ForwardRequest extends RequestWrapper
{
    private final WebApplicationService webapp;
    private final HttpServletResponse response;
    private final String requestURI;
    private final String contextPath;
    private final String servletPath;
    private final String pathInfo;
    private final String queryString;
    /**
     * Parameters of this dispatch's query string; when null, only the wrapped request's parameters
     * are seen.
     */
    private final MultiKeyContainer params;
    /**
     * Set after construction; isUserInRole passes it on, so role checks see null until
     * setServletName is called.
     */
    private String servletName;

    /**
     * Cached session; only filled in the outermost same-application ForwardRequest, since the
     * inner ones delegate.
     */
    private HttpSession session;
    /**
     * Makes the lookup by requested id happen at most once, even when it finds nothing.
     */
    private boolean sessionLookedUp;
    /**
     * Guards readRequestedSessionId so the URL and the cookie are consulted once, with the id and
     * its source then cached.
     */
    private boolean requestedIdRead;
    private String requestedSessionId;
    private boolean requestedIdFromCookie;

    protected ForwardRequest(HttpServletRequest request, HttpServletResponse response,
                             WebApplicationService webapp, String requestURI,
                             String contextPath, String servletPath, String pathInfo,
                             String queryString, MultiKeyContainer params)
    {
        super(request);
        this.response = response;
        this.webapp = webapp;
        this.requestURI = requestURI;
        this.contextPath = contextPath;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
        this.queryString = queryString;
        this.params = params;
    }

    public static ForwardRequest create(HttpServletRequest request, HttpServletResponse response,
                                        WebApplicationService webapp, String requestURI,
                                        String contextPath, String servletPath, String pathInfo,
                                        String queryString, MultiKeyContainer params)
    {
        return new ForwardRequest(request, response, webapp, requestURI, contextPath,
                servletPath, pathInfo, queryString, params);
    }

    public void setServletName(String servletName)
    {
        this.servletName = servletName;
    }

    public String getServletName()
    {
        return servletName;
    }

    // paths

    public String getRequestURI()
    {
        return requestURI;
    }

    public String getContextPath()
    {
        return contextPath;
    }

    public String getServletPath()
    {
        return servletPath;
    }

    public String getPathInfo()
    {
        return pathInfo;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public String getPathTranslated()
    {
        // Null when there is no path info; otherwise the path info is mapped through the
        // application's servlet context.
        return (pathInfo == null) ? null : webapp.getServletContext().getRealPath(pathInfo);
    }

    public String getRealPath(String path)
    {
        return webapp.getServletContext().getRealPath(path);
    }

    public StringBuffer getRequestURL()
    {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        url.append(scheme).append("://").append(getServerName());
        // The port is left out only for http on 80 and https on 443.
        if (!(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)))
            url.append(':').append(port);
        url.append(requestURI);
        return url;
    }

    /**
     * A path without a leading '/' is taken relative to the servlet path and path info.
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        // A null path yields no dispatcher.
        if (path == null)
            return null;
        if (!path.startsWith("/"))
        {
            String base = servletPath + (pathInfo == null ? "" : pathInfo);
            // Keeps the base up to its last '/'; e.g. servlet path /app/x, path info /y/z and path
            // p.jsp give /app/x/y/p.jsp. With an empty base, lastIndexOf returns -1, so the path
            // stays unchanged.
            path = base.substring(0, base.lastIndexOf('/') + 1) + path;
        }
        return webapp.getRequestDispatcher(path);
    }

    // parameters: those of this dispatch's query string come first

    public String getParameter(String name)
    {
        String[] values = getParameterValues(name);
        // The first value is this dispatch's own when it has one for the name.
        return (values == null) ? null : values[0];
    }

    public String[] getParameterValues(String name)
    {
        // When both sources have values they are concatenated, own first; e.g. own {a} and inner
        // {b, c} give {a, b, c}. When only one source has values, its array is returned as it is.
        String[] own = (params == null) ? null : params.getAll(name);
        String[] inner = super.getParameterValues(name);
        if (own == null)
            return inner;
        if (inner == null)
            return own;
        String[] all = new String[own.length + inner.length];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(inner, 0, all, own.length, inner.length);
        return all;
    }

    public Enumeration getParameterNames()
    {
        // This dispatch's names come first, then each wrapped name not already present, with
        // equals deciding duplicates.
        Vector names = new Vector();
        if (params != null)
        {
            for (Enumeration e = params.keys(); e.hasMoreElements(); )
                names.addElement(e.nextElement());
        }
        for (Enumeration e = super.getParameterNames(); e.hasMoreElements(); )
        {
            Object name = e.nextElement();
            if (!names.contains(name))
                names.addElement(name);
        }
        return names.elements();
    }

    public Map getParameterMap()
    {
        // Built afresh on each call, so a name in both sources maps to the merged values.
        Map map = new HashMap();
        for (Enumeration e = getParameterNames(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    // sessions

    /**
     * The ForwardRequest of the same application that this one wraps, if any.
     */
    private ForwardRequest getOuter()
    {
        ServletRequest r = getRequest();
        // Stops at the first ForwardRequest found and returns it only if it has the same
        // application, compared by reference. A ForwardRequest of another application cuts the
        // search off, so a cross-context dispatch keeps its own session state.
        while (r instanceof ServletRequestWrapper)
        {
            if (r instanceof ForwardRequest)
                return (((ForwardRequest) r).webapp == webapp) ? (ForwardRequest) r : null;
            r = ((ServletRequestWrapper) r).getRequest();
        }
        return null;
    }

    /**
     * The id comes from the URL (";jsessionid=" or the jsessionid parameter), else from the
     * session cookie.
     */
    private void readRequestedSessionId()
    {
        if (!requestedIdRead)
        {
            // Set before the lookup, so a missing manager or an absent id is cached as well.
            requestedIdRead = true;
            Session manager = webapp.getSessionService();
            if (manager != null)
            {
                // An id in the URL wins; the cookie is consulted only when the URL has none, and
                // the flag is true only for a cookie id.
                requestedSessionId = manager.getUrlSessionID(this);
                if (requestedSessionId == null)
                {
                    requestedSessionId = manager.getCookieSessionID(this);
                    requestedIdFromCookie = (requestedSessionId != null);
                }
            }
        }
    }

    public String getRequestedSessionId()
    {
        ForwardRequest outer = getOuter();
        // Delegating makes every same-application dispatch report the same requested id.
        if (outer != null)
            return outer.getRequestedSessionId();
        readRequestedSessionId();
        return requestedSessionId;
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        ForwardRequest outer = getOuter();
        if (outer != null)
            return outer.isRequestedSessionIdFromCookie();
        readRequestedSessionId();
        return requestedIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL()
    {
        ForwardRequest outer = getOuter();
        if (outer != null)
            return outer.isRequestedSessionIdFromURL();
        readRequestedSessionId();
        // From the URL means an id exists and did not come from the cookie.
        return requestedSessionId != null && !requestedIdFromCookie;
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid()
    {
        String id = getRequestedSessionId();
        Session manager = webapp.getSessionService();
        // Valid only when an id was requested, a manager exists and it finds that id; the access
        // time is not touched here.
        return id != null && manager != null && manager.findSession(id) != null;
    }

    public HttpSession getSession()
    {
        return getSession(true);
    }

    /**
     * The requested session is looked up once and its access time updated; a new session sends
     * its cookie with the response.
     */
    public HttpSession getSession(boolean create)
    {
        ForwardRequest outer = getOuter();
        if (outer != null)
            return outer.getSession(create);
        // A cached session that is no longer valid is dropped. Because sessionLookedUp stays true,
        // the requested id is not looked up again, so only create can supply a new session.
        if (session instanceof JRunSession && !((JRunSession) session).isSessionValid())
            session = null;
        Session manager = webapp.getSessionService();
        // Without a session manager the cached value, which may be null, is returned as it is.
        if (session == null && manager != null)
        {
            if (!sessionLookedUp)
            {
                sessionLookedUp = true;
                String id = getRequestedSessionId();
                if (id != null)
                {
                    session = manager.findSession(id);
                    if (session instanceof JRunSession)
                        ((JRunSession) session).updateLastAccessTime();
                }
            }
            // With create false and no session found, null is returned.
            if (session == null && create)
            {
                // The new session's cookie is added to the response when the manager supplies one.
                session = manager.createSession(null);
                Cookie cookie = manager.getCookie(session.getId());
                if (cookie != null)
                    response.addCookie(cookie);
            }
        }
        return session;
    }

    // users

    private AuthenticatedUser getAuthenticatedUser()
    {
        // Uses getSession(false), so asking for the user never creates a session.
        HttpSession s = getSession(false);
        if (s == null || webapp.getServletEngine() == null)
            return null;
        // The user is looked up by session id and application, and an invalid user counts as none.
        AuthenticatedUser user = webapp.getServletEngine().getServletUsers().getUser(s.getId(), webapp);
        return (user == null || user.invalid()) ? null : user;
    }

    public Principal getUserPrincipal()
    {
        AuthenticatedUser user = getAuthenticatedUser();
        return (user == null) ? null : user.getPrincipal();
    }

    public String getRemoteUser()
    {
        AuthenticatedUser user = getAuthenticatedUser();
        return (user == null) ? null : user.getName();
    }

    public String getAuthType()
    {
        AuthenticatedUser user = getAuthenticatedUser();
        return (user == null) ? null : user.getAuthType();
    }

    public boolean isUserInRole(String role)
    {
        AuthenticatedUser user = getAuthenticatedUser();
        // False when no valid user exists; otherwise the check gets the servlet name, which may
        // still be null.
        return user != null && user.isUserInRole(role, servletName);
    }
}
