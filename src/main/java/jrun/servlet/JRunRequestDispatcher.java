package jrun.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jrun.jsp.runtime.JSPIncludeResponse;
import jrun.servlet.http.WebEndpoint;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.security.WebAppSecurity;
import jrun.servlet.session.JRunSession;

import solberel.logger.Logger;
import solberel.scheduler.WorkerThread;
import solberel.util.FileUtils;
import solberel.util.GeneralizedURLDecoder;
import solberel.util.GeneralizedURLEncoder;
import solberel.util.MultiKeyContainer;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Request dispatcher for a path that has been mapped onto a target servlet,
 * invoking it through a chain of invokers.
 */
public class JRunRequestDispatcher
        implements RequestDispatcher {

    /**
     * Request attribute names set while an include is in progress.
     */
    public static final String INC_REQUEST_URI = "javax.servlet.include.request_uri";
    public static final String INC_CONTEXT_PATH = "javax.servlet.include.context_path";
    public static final String INC_SERVLET_PATH = "javax.servlet.include.servlet_path";
    public static final String INC_PATH_INFO = "javax.servlet.include.path_info";
    public static final String INC_QUERY_STRING = "javax.servlet.include.query_string";
    public static final String JSP_PATH = "jrun.servlet.jsp.path";
    /**
     * The JSP file of an aliased servlet. When set, it is stored under JSP_PATH on every
     * dispatched request.
     */
    protected String servletJSPPath;
    /**
     * Servlet used in place of j_security_check when it is requested
     * through the servlet invoker.
     */
    private static NotFoundServlet notFound = new NotFoundServlet();
    /**
     * The parameters in the query string of the original forwarding character
     * string.
     */
    protected MultiKeyContainer params;
    /**
     * The webapp that this dispatcher runs with.
     */
    protected final WebApplicationService webapp;
    /**
     * The target of the dispatcher without the querystring.
     */
    protected String encodedUriSansQ;
    /**
     * The target of the dispatcher without the querystring, decoded
     * using the webapp's URI character encoding
     */
    protected String decodedUriSansQ;
    /**
     * The target of this dispatcher, with the context path prepended.
     */
    protected String uripath;
    /**
     * The querystring of the original forwarding character string.
     */
    protected String queryString;
    /**
     * The context path.
     */
    protected final String contextPath;
    /**
     * The final part of the path that is the mapped path component.
     */
    protected String servletPath;
    /**
     * Everything in the path after the servlet path.
     */
    protected String pathInfo;
    /**
     * The servlet to which this dispatcher will run.
     */
    protected String target;
    /**
     * The unqualified name of the target of this dispatcher.
     */
    protected String servletName;
    // used if servlet alias is used (e.g., http://localhost/servlet/Counter)
    protected String realServletName;
    /**
     * Indicates that the servlet was mapped to a servlet, not a jsp.
     */
    protected boolean isServletMapping;
    /**
     * The invocation chain including potential Filters and the target servlet.
     */
    protected JRunInvokerChain chain;
    /**
     * The security for this request dispatcher.
     */
    protected final WebAppSecurity appSecurity;
    /**
     * Set only by init() when loading throws UnavailableException. invoke() rethrows it, so every
     * request gets a 503 until a new dispatcher is built.
     */
    protected Throwable unavailable = null;

    /**
     * Constructor passes the target of the dispatcher.
     *
     * @param dispContext    the context for this dispatcher (context path)
     * @param encodedUri     the uri to map
     * @param webapp         this definition has resources (classloader)
     * @param appSecurity    security manager
     * @param filterManager  the filter managing class
     */
    JRunRequestDispatcher(String dispContext, String encodedUri,
                          WebApplicationService webapp, WebAppSecurity appSecurity, FilterManager filterManager) {
        this.webapp = webapp;
        contextPath = dispContext;
        this.appSecurity = appSecurity;
        // Order matters: split sets the query string and decoded path, finishVariables builds
        // params and normalizes the path, and remapURI needs the normalized path to choose the
        // servlet before init loads it.
        splitEncodedUri(encodedUri);
        finishVariables();
        remapURI();
        init(filterManager);
    }

    /**
     * Constructor passes the target of the dispatcher.
     *
     * @param dispContext     the context for this dispatcher (context path)
     * @param encodedUriSansQ the uri to map, sans query string
     * @param decodedUriSansQ the decoded uri to map, sans query string
     * @param queryString     the query string (params)
     * @param webapp          this definition has resources (classloader)
     * @param appSecurity     security manager
     * @param filterManager   the filter managing class
     */
    JRunRequestDispatcher(String dispContext, String encodedUriSansQ, String decodedUriSansQ,
                          String queryString, WebApplicationService webapp,
                          WebAppSecurity appSecurity, FilterManager filterManager) {
        this.webapp = webapp;
        contextPath = dispContext;
        this.encodedUriSansQ = encodedUriSansQ;
        this.appSecurity = appSecurity;
        this.decodedUriSansQ = decodedUriSansQ;
        this.queryString = queryString;
        // The caller supplies the already split and decoded parts, so splitEncodedUri is skipped.
        finishVariables();
        remapURI();
        init(filterManager);
    }

    /**
     * Constructor passes the target of the dispatcher.
     *
     * @param dispContext the context for this dispatcher (context path)
     * @param webapp      this definition has resources (classloader)
     * @param appSecurity security manager
     */
    protected JRunRequestDispatcher(String dispContext, WebApplicationService webapp,
                                    WebAppSecurity appSecurity) {
        this.webapp = webapp;
        contextPath = dispContext;
        this.appSecurity = appSecurity;
        // Performs no mapping and no init(), so chain stays null until it is set up elsewhere.
        encodedUriSansQ = null;
        uripath = null;
        queryString = null;
    }

    /**
     * Constructor passes the target of the dispatcher.
     *
     * @param dispContext  the context for this dispatcher (context path)
     * @param uri          the uri mapping to the servlet
     * @param servletClass the servlet to resolve the dispatcher
     * @param webapp       this definition has resources (classloader)
     * @param appSecurity  security manager
     */
    JRunRequestDispatcher(String dispContext, String uri, Class servletClass, WebApplicationService webapp,
                          WebAppSecurity appSecurity) {
        this.webapp = webapp;
        contextPath = dispContext;
        encodedUriSansQ = uri;
        this.appSecurity = appSecurity;
        // uripath is the raw uri without the context path, and init gets no FilterManager.
        uripath = uri;
        servletName = target = servletClass.getName();
        init(null);
    }

    final String getTarget() {
        return target;
    }

    /**
     * Forwards the request to the target of this dispatcher. Include
     * attributes present on the request are hidden during the forward
     * and restored afterwards.
     *
     * @param request  the request
     * @param response the response
     * @throws IOException if there is an exception writing the response
     */
    public void forward(ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        Object uriAttr = request.getAttribute(INC_REQUEST_URI);
        Object queryAttr = request.getAttribute(INC_QUERY_STRING);
        Object contextAttr = request.getAttribute(INC_CONTEXT_PATH);
        Object pathAttr = request.getAttribute(INC_SERVLET_PATH);
        Object infoAttr = request.getAttribute(INC_PATH_INFO);
        // Include attributes are hidden so the forward target does not see itself as included. The
        // finally block puts back only the ones that were present.
        if (uriAttr != null)
            request.removeAttribute(INC_REQUEST_URI);
        if (queryAttr != null)
            request.removeAttribute(INC_QUERY_STRING);
        if (contextAttr != null)
            request.removeAttribute(INC_CONTEXT_PATH);
        if (pathAttr != null)
            request.removeAttribute(INC_SERVLET_PATH);
        if (infoAttr != null)
            request.removeAttribute(INC_PATH_INFO);
        HttpServletRequest inRequest = httpRequest;
        // An application wrapper is kept outermost: the ForwardRequest is slotted in beneath it,
        // and inRequest then refers to the wrapper itself. A request that is already a
        // ForwardRequest, or is not a wrapper, is wrapped directly.
        if (!(httpRequest instanceof ForwardRequest) &&
                httpRequest instanceof HttpServletRequestWrapper) {
            inRequest = (HttpServletRequest) ((HttpServletRequestWrapper) httpRequest).getRequest();
            ForwardRequest frequest =
                    ForwardRequest.create(inRequest, httpResponse, webapp, uripath,
                            contextPath, servletPath, pathInfo, getQueryString(request), params);
            ((HttpServletRequestWrapper) httpRequest).setRequest(frequest);
            inRequest = httpRequest;
        } else {
            inRequest = ForwardRequest.create(inRequest, httpResponse, webapp,
                    uripath, contextPath, servletPath, pathInfo, getQueryString(request), params);
        }
        if (servletJSPPath != null)
            inRequest.setAttribute(JSP_PATH, servletJSPPath);
        // Forward the request
        JRunResponse jresponse = getJRunResponse(httpResponse);
        // The request JRunResponse held before the forward is restored in the finally block even
        // if the target throws.
        HttpServletRequest oldfrequest = jresponse.getRequest();
        try {
            forwardInvoke(inRequest, httpResponse);
        } finally {
            jresponse.setRequest(oldfrequest);
            if (uriAttr != null)
                request.setAttribute(INC_REQUEST_URI, uriAttr);
            if (queryAttr != null)
                request.setAttribute(INC_QUERY_STRING, queryAttr);
            if (contextAttr != null)
                request.setAttribute(INC_CONTEXT_PATH, contextAttr);
            if (pathAttr != null)
                request.setAttribute(INC_SERVLET_PATH, pathAttr);
            if (infoAttr != null)
                request.setAttribute(INC_PATH_INFO, infoAttr);
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    /**
     * This is where the initial invocation comes through to this dispatcher,
     * calling into the Filter chain.
     *
     * @param connection the connecting used to make the request
     */
    final void invoke(ServletConnection connection) {
        JRunRequest jrunRequest = JRunRequest.create(connection, webapp);
        JRunResponse jrunResponse = JRunResponse.create(connection, webapp);
        // Reject requests flagged for an oversized URI or headers.
        DenialOfServiceException dosException = connection.getDosException();
        // Flagged requests are answered before the context class loader or security begin is
        // touched. An IOException here skips resetState().
        if (dosException != null) {
            try {
                processDosException(dosException, jrunResponse);
                jrunResponse.closeFinal();
                connection.resetState();
            } catch (IOException e) {
                // do nothing
            }
            return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader oldClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(webapp.getClassLoader());
        if (thread instanceof WorkerThread) {
            ((WorkerThread) thread).clearFilterStack();
        }
        ForwardRequest forwardRequest = null;
        try {
            forwardRequest = ForwardRequest.create(jrunRequest, jrunResponse, webapp, uripath, contextPath,
                    servletPath, pathInfo, getQueryString(jrunRequest),
                    params != null ? (MultiKeyContainer) params.clone() : null);
            if (servletJSPPath != null)
                forwardRequest.setAttribute(JSP_PATH, servletJSPPath);
            // reset the session's attribute-set tracking at the beginning of each request
            if (webapp.sessionService != null
                    && webapp.sessionService.isReplicationServicePresent()) {
                JRunSession session = (JRunSession) forwardRequest.getSession(false);
                if (session != null) session.clearAttributeSet();
            }

            // requestBegin is always paired with requestEnd in the finally block, even when the
            // chain throws.
            appSecurity.requestBegin(forwardRequest);
            jrunResponse.forwardReset();
            jrunResponse.setRequest(forwardRequest);

            // If the init() performed in this class's constructor threw an error, we pick it
            // up here and throw it, so that it's dealt with by the catch blocks below.
            if ( unavailable != null )
            	throw unavailable;
            
            chain.init();
            chain.invokeNext(forwardRequest, jrunResponse);
        } catch (UnavailableException ex) {
            webapp.getLogger().logError(ex);
            try {
                jrunResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        ex.getMessage(), ex);
            } catch (IOException ioe) {
                // do nothing
            }
        } catch (FileNotFoundException ex) {
            webapp.getLogger().logError(RB.getString(this, "JRunRequestDispatcher.FileNotFound", "'" +
                    ex.getMessage() + "'" + " (" + GeneralizedURLEncoder.encode(ex.getMessage()) + ")"));
            try {
                jrunResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
                        ex.getMessage(), ex);
            } catch (IOException ioe) {
                // do nothing
            }
        } catch (Throwable ex) {
            webapp.getLogger().logError(ex);
            try {
                jrunResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        ex.getMessage(), ex);
            } catch (IOException ioe) {
                // do nothing
            }
        } finally {
            try {
                // If closeFinal throws, access logging and resetState() are both skipped. The
                // class loader restore and requestEnd still run.
                jrunResponse.closeFinal();
                Logger logger = webapp.getLogger();
                // Access details are read from the connection, so logging stays ahead of
                // resetState().
                if (logger.isAccessEnabled()) {
                    logAccessDetails(connection);
                }
                connection.resetState();
            } catch (IOException ioe) {
                // do nothing
            }
            thread.setContextClassLoader(oldClassLoader);
            appSecurity.requestEnd();
            // replicate or write out the session if its attributes changed
            if (forwardRequest != null &&
                    webapp.sessionService != null &&
                    (webapp.sessionService.isReplicationServicePresent() ||
                            webapp.sessionService.isImmediateSwap())) {
                JRunSession session = (JRunSession) forwardRequest.getSession(false);
                // A session is replicated or written only if an attribute was set during this
                // request, and only when that service is enabled.
                if (session != null && session.isAttributeSet()) {
                    // replicate if replication service is present
                    if (webapp.sessionService.isReplicationServicePresent()) {
                        webapp.sessionService.replicate(session);
                    }
                    // write out if immediate swap is enabled
                    if (webapp.sessionService.isImmediateSwap()) {
                        webapp.sessionService.writeSession(session);
                    }
                }
            }
        }
    } // end invoke()

    private void logAccessDetails(ServletConnection connection) {
        StringBuffer accessLogStr = new StringBuffer();
        String token = null;
        Logger logger = webapp.getLogger();
        String accessformat = logger.getAccessFormat();
        // Format tokens are separated by whitespace. "%a %m %U %s" yields the remote address, then
        // method, URI and status, each after a single space. %a adds no leading space, so placing
        // it later joins it to the previous field.
        StringTokenizer st = new StringTokenizer(accessformat);
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equals("%a"))
                accessLogStr.append(connection.getRemoteAddr());
            else if (token.equals("%A"))
                accessLogStr.append(" ").append(connection.getServerName());
            else if (token.equals("%p"))
                accessLogStr.append(" ").append(connection.getServerPort());
            else if (token.equals("%c")) {
                // Connections arriving through a WebEndpoint are logged as JWS, and all others as
                // JRPP.
                if (connection instanceof WebEndpoint)
                    accessLogStr.append(" ").append("JWS");
                else
                    accessLogStr.append(" ").append("JRPP");
            } else if (token.equals("%h"))
                accessLogStr.append(" ").append(connection.getRemoteHost());
            else if (token.equals("%H"))
                accessLogStr.append(" ").append(connection.getProtocol());
            else if (token.equals("%m"))
                accessLogStr.append(" ").append(connection.getMethod());
            else if (token.equals("%U"))
                accessLogStr.append(" ").append(connection.getRequestURI());
            else if (token.equals("%q"))
                accessLogStr.append(" ").append(connection.getQueryString());
            else if (token.equals("%s"))
                accessLogStr.append(" ").append(connection.status);
            else if (token.equals("%l"))
                accessLogStr.append(" ").append(connection.getContentLength());
            else if (token.equals("%t"))
                accessLogStr.append(" ").append(connection.getContentType());
            else {
                // An unknown token adds nothing to the line and logs a warning on every request.
                logger.logWarning(RB.getString(this, "JRunRequestDispatcher.InvalidAccessFormatParameter", token));
            }
        }
        logger.logAccess(accessLogStr.toString());
    }

    private void processDosException(DenialOfServiceException dosException, JRunResponse jrunResponse) throws IOException {
        int causeInt = dosException.getCauseInt();
        // Only an over-long URL gets 414. Any other cause is reported as 413 for header length.
        switch (causeInt) {
            case DenialOfServiceException.URL_LENGTH_TOO_LARGE:
                jrunResponse.sendError(HttpServletResponse.SC_REQUEST_URI_TOO_LONG, "Request URI too Large");
                break;
            default:
                jrunResponse.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Header Length too Large");
                break;
        }
    }

    /**
     * Include the output generated by this object in the given response.
     * Controls the invocation of the request and response to the Filters
     * and servlets that this object wraps.
     *
     * @param request  the request
     * @param response the response
     * @throws IOException if there is an exception writing the response
     */
    public void include(ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
        Object uriAttr = request.getAttribute(INC_REQUEST_URI);
        Object queryAttr = request.getAttribute(INC_QUERY_STRING);
        Object contextAttr = request.getAttribute(INC_CONTEXT_PATH);
        Object pathAttr = request.getAttribute(INC_SERVLET_PATH);
        Object infoAttr = request.getAttribute(INC_PATH_INFO);
        request.setAttribute(INC_REQUEST_URI, uripath);
        request.setAttribute(INC_CONTEXT_PATH, contextPath);
        request.setAttribute(INC_SERVLET_PATH, servletPath);
        request.setAttribute(INC_PATH_INFO, pathInfo);
        request.setAttribute(INC_QUERY_STRING, getQueryString(request));
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest inRequest = httpRequest;
        ServletRequest wrappedRequest = null;
        // Same wrapper handling as forward. Here the wrapper's original inner request is
        // remembered so the finally block can put it back.
        if (!(httpRequest instanceof ForwardRequest) &&
                httpRequest instanceof HttpServletRequestWrapper) {
            inRequest = (HttpServletRequest) ((HttpServletRequestWrapper) httpRequest).getRequest();
            wrappedRequest = inRequest;
            // The included target keeps the caller's URI, context path, servlet path, path info
            // and query string. Only the javax.servlet.include.* attributes describe this
            // dispatcher's target.
            ForwardRequest frequest =
                    ForwardRequest.create(inRequest, httpResponse, webapp,
                            httpRequest.getRequestURI(), httpRequest.getContextPath(),
                            httpRequest.getServletPath(), httpRequest.getPathInfo(),
                            httpRequest.getQueryString(), params);
            ((HttpServletRequestWrapper) httpRequest).setRequest(frequest);
            inRequest = httpRequest;
        } else {
            inRequest = ForwardRequest.create(inRequest, httpResponse, webapp,
                    httpRequest.getRequestURI(), httpRequest.getContextPath(),
                    httpRequest.getServletPath(), httpRequest.getPathInfo(),
                    httpRequest.getQueryString(), params);
        }
        if (servletJSPPath != null)
            inRequest.setAttribute(JSP_PATH, servletJSPPath);
        HttpServletResponse iresponse = getIncludeResponse(httpResponse);
        JRunResponse jresponse = getJRunResponse(httpResponse);
        HttpServletRequest oldfrequest = jresponse.getRequest();
        jresponse.setRequest(inRequest);
        try {
            invokeNext(inRequest, iresponse);
        } finally {
            jresponse.setRequest(oldfrequest);
            if (wrappedRequest != null)
                ((HttpServletRequestWrapper) httpRequest).setRequest(wrappedRequest);
            // Restored unconditionally. A null value stored here means the attribute was absent
            // before the include.
            request.setAttribute(INC_REQUEST_URI, uriAttr);
            request.setAttribute(INC_QUERY_STRING, queryAttr);
            request.setAttribute(INC_CONTEXT_PATH, contextAttr);
            request.setAttribute(INC_SERVLET_PATH, pathAttr);
            request.setAttribute(INC_PATH_INFO, infoAttr);
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    private String getQueryString(ServletRequest request) {
        // The dispatcher's own query string takes precedence. The incoming request's query string
        // is used only when none was given.
        String qs = queryString;
        if ((qs == null) && request != null && request instanceof HttpServletRequest)
            qs = ((HttpServletRequest) request).getQueryString();
        return qs;
    }

    final void forwardInvoke(HttpServletRequest frequest, HttpServletResponse httpResponse) throws IOException, ServletException {
        JRunResponse jresponse = getJRunResponse(httpResponse);
        jresponse.forwardReset();
        jresponse.setRequest(frequest);
        // The close and closeFinal calls below run only when invokeNext returns normally. A thrown
        // exception leaves the response unclosed here.
        ForwardedResponseWrapper frespWrapper = new ForwardedResponseWrapper(httpResponse);
        invokeNext(frequest, frespWrapper);
        frespWrapper.close();
        jresponse.closeFinal();
    }

    protected JRunResponse getJRunResponse(HttpServletResponse httpResponse) {
        ServletResponse wresponse;
        // Descends through response wrappers and stops at the first JRunResponse. If none is
        // found, a new JRunResponse around the outer response is returned, and request
        // save/restore then acts on that new object.
        for (wresponse = httpResponse;
             (wresponse instanceof ServletResponseWrapper &&
                     !(wresponse instanceof JRunResponse));
             wresponse =
                     ((ServletResponseWrapper) wresponse).getResponse()
                ) ;
        JRunResponse jresponse;
        if (wresponse instanceof JRunResponse) {
            jresponse = (JRunResponse) wresponse;
        } else {
            jresponse = new JRunResponse(httpResponse);
        }
        return jresponse;
    }

    final void invokeNext(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The chain is shared by every request through this dispatcher, so it is re-initialised
        // before each invocation.
        chain.init();
        chain.invokeNext(request, response);
    }

    private void splitEncodedUri(String encodedUri) {
        // Splits at the first '?'. "/x?a=1" gives queryString "a=1" and encodedUriSansQ "/x",
        // since length - qs.length - 1 equals the '?' index. The split happens before decoding, so
        // an encoded %3F does not end the path.
        int questionMark = encodedUri.indexOf("?");
        if (questionMark != -1) {
            queryString = encodedUri.substring(questionMark + 1);
            encodedUriSansQ = encodedUri.substring(
                    0, encodedUri.length() - queryString.length() - 1
            );
        } else {
            encodedUriSansQ = encodedUri;
        }
        // decode using the webapp's URI character encoding
        decodedUriSansQ = GeneralizedURLDecoder.decode(encodedUriSansQ, webapp.getUriCharacterEncoding());
    }

    private void finishVariables() {
        if (queryString != null) {
            params = new MultiKeyContainer();
            params.addQueryString(queryString, null);
        }
        // uripath keeps the encoded form with the context prepended. Only the decoded copy is
        // normalized and stripped of path parameters, and it is the copy used for mapping.
        uripath = contextPath.concat(encodedUriSansQ);
        decodedUriSansQ = stripPathParams(FileUtils.normalize(decodedUriSansQ));
    }

    private void remapURI() {
        Set servletMappings = webapp.getServletMappings();
        ServletMapping map = getServletMapping(decodedUriSansQ, servletMappings);
        if (map != null) {
            int uriLen = decodedUriSansQ.length();
            servletName = map.getName();
            isServletMapping = map.isServlet();
            servletPath = map.getExtension().length() > 0 ? decodedUriSansQ : map.getPrefix();
            if (map.getPath().equals("/")) {
                servletPath = decodedUriSansQ;
                pathInfo = null;
            } else if (map.getExtension().endsWith("/*")) {
                String mapext = map.getExtension();
                int end = decodedUriSansQ.indexOf(mapext.substring(0, mapext.length() - 1));
                if (end >= 0) {
                    servletPath = decodedUriSansQ.substring(0, end + mapext.length() - 2);
                    pathInfo = decodedUriSansQ.substring(end + mapext.length() - 2);
                }
            } else if (uriLen > servletPath.length()) {
                // pathInfo is whatever follows the prefix. For prefix "/servlet" and
                // "/servlet/Counter", it is "/Counter".
                pathInfo = decodedUriSansQ.substring(map.getPrefix().length());
            } else {
                pathInfo = null;
            }
            if (!isServletMapping) {
                ServletMetaData servlet =
                        webapp.getWebAppMetaData().getServlet(servletName);
                if (servlet != null) {
                    // A JSP mapping reports the declared JSP file as its servletPath instead of
                    // the matched path.
                    String jsp = servlet.getJSPFile();
                    if (jsp != null)
                        servletPath = jsp;
                }
            }
            target = map.getTarget();
        }
        if (Trace.servlet) {
            Trace.trace("decodedUriSansQ: " + decodedUriSansQ + ", uripath: " + uripath);
            Trace.trace("contextPath: " + contextPath + ", servletPath: " + servletPath);
            Trace.trace("pathInfo: " + pathInfo + ", queryString: " + queryString);
        }
    }

    private ServletMapping findServletMapping(String path, Set servletMappings) {
        Iterator iterator = servletMappings.iterator();
        while (iterator.hasNext()) {
            ServletMapping map = (ServletMapping) iterator.next();
            String t = map.getTarget();
            // Mappings with a null or empty target never match. Among equal paths, the first one
            // in iteration order is used.
            if (t != null && t.length() != 0 && (path.equals(map.getPath()))) {
                return map;
            }
        }
        return null;
    }
    // This method gets the closest matching ServletMapping for the uri, else returns null.

    private ServletMapping getServletMapping(String uri, Set servletMappings) {
        if (uri != null && servletMappings != null) {
            ServletMapping mapping = null;
            //WINDOWS - check if last char is a space or a dot
            uri = FileUtils.trimTrailingDotsSpacesNull(uri);
            mapping = findServletMapping(uri, servletMappings);
            if (mapping == null) {
                // look at /pathA/pathB if /pathA/pathB/pathc is not found
                String path = uri;
                while (true) {
                    mapping = findServletMapping(path + "/*", servletMappings);
                    if (mapping != null) {
                        break;
                    } else {
                        // don't use File.separator
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            break;
                        }
                        path = path.substring(0, pos);
                    }
                }
            }
            if (mapping == null) {
                Iterator iterator = servletMappings.iterator();
                while (iterator.hasNext()) {
                    ServletMapping map = (ServletMapping) iterator.next();
                    String t = map.getTarget();
                    if (t != null && t.length() != 0 && uri.startsWith(map.getPrefix()) && map.getExtension().length() > 0) {
                        String mapext = map.getExtension();
                        if (mapext.endsWith("/*") ?
                                uri.indexOf(mapext.substring(0, mapext.length() - 1)) == -1 :
                                !uri.endsWith(mapext) && !uri.toLowerCase().endsWith(mapext)) {
                            continue;
                        }
                        mapping = map;
                        break;
                    }
                }
            }
            if (mapping == null) {
                mapping = findServletMapping("/", servletMappings);
            }
            return mapping;
        }
        return null;
    }

    /**
     * Strip the path parameters.
     *
     * @param uri the uri to look for path params
     */
    private String stripPathParams(String uri) {
        // Cuts at the first ';' and drops everything after it, including later segments:
        // "/a;x=1/b" becomes "/a".
        int semiColon = uri.indexOf(";");
        if (semiColon != -1) {
            uri = uri.substring(0, semiColon);
        }
        return uri;
    }

    /**
     * Set up ServletInvoker and create a new wrapper to wrap the servlet.
     * The ServletInvoker controls invocation for the servlet it wraps.
     * When the mapped servlet is itself a ServletInvoker, the real servlet
     * name is taken from the path info. If isServletMapping is true
     * the mapped servlet is loaded again before being wrapped.
     */
    protected void init(FilterManager filterManager) {
        // With no mapping, the servlet name falls back to NotFoundServlet while target stays null.
        if (target == null) {
            // fall through case
            webapp.getLogger().logError(RB.getString(
                    this, "JRunRequestDispatcher.NoMapping", encodedUriSansQ));
            servletName = "jrun.servlet.NotFoundServlet";
        }
        Thread thread = Thread.currentThread();
        ClassLoader oldClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(webapp.getClassLoader());
        try {
            Servlet servlet = webapp.loadServlet(servletName, target);
            if (servlet instanceof ServletInvoker) {
                //if we haven't already figured out the servlet alias
                if (realServletName == null) {
                    // For an invoker-style mapping, the first pathInfo segment names the real
                    // servlet. With servletPath "/servlet" and pathInfo "/Counter/x", this gives
                    // realServletName "Counter", pathInfo "/x" and servletPath "/servlet/Counter".
                    // A pathInfo with no further '/' leaves pathInfo null. A null pathInfo leaves
                    // realServletName null.
                    int slash = -1;
                    if (pathInfo != null) {
                        if (pathInfo.startsWith("/")) {
                            pathInfo = pathInfo.substring(1);
                        }
                        slash = pathInfo.indexOf("/");
                    }
                    realServletName = pathInfo;
                    if (slash >= 0) {
                        realServletName = pathInfo.substring(0, slash);
                        pathInfo = pathInfo.substring(slash);
                    } else
                        pathInfo = null;
                    if ((realServletName != null) && (servletPath != null)) {
                        if (!servletPath.endsWith("/"))
                            servletPath = servletPath + "/";
                        servletPath = servletPath + realServletName;
                    }
                }
                Servlet targetServlet = null;
                if (realServletName != null) {
                    // j_security_check is never loaded by name through the invoker; the static
                    // NotFoundServlet answers it instead.
                    if (realServletName.equals("j_security_check")) {
                        targetServlet = notFound;
                        realServletName = notFound.getClass().getName();
                    } else {
                        // first check if we already have a wrapper
                        targetServlet = webapp.loadServlet(realServletName, realServletName);
                        boolean servletAlias = false;
                        if (targetServlet == null) {
                            targetServlet = loadFromAlias(webapp);
                            servletAlias = (targetServlet != null);
                        } else {
                            ServletMetaData md =
                                    webapp.getWebAppMetaData().getServlet(realServletName);
                            if (md != null) {
                                if (md.getServletClass() == null) {
                                    servletJSPPath = md.getJSPFile();
                                    if (encodedUriSansQ == null)
                                        encodedUriSansQ = servletJSPPath;
                                } else {
                                    if (encodedUriSansQ == null)
                                        encodedUriSansQ = md.getServletClass();
                                }
                                servletAlias = true;
                            }
                        }
                        if (servletAlias) {
                            // The alias has set encodedUriSansQ to the servlet class or JSP file,
                            // so the path is split, decoded and mapped again from that value. A
                            // leading "/realServletName" segment is then moved from pathInfo onto
                            // servletPath, and an empty or "/" remainder becomes null.
                            splitEncodedUri(encodedUriSansQ);
                            finishVariables();
                            remapURI();
                            if ((pathInfo != null) && (pathInfo.indexOf("/" + realServletName) == 0) &&
                                    (pathInfo.length() >= (realServletName.length() + 1))) {
                                if (servletPath != null) {
                                    if (!servletPath.endsWith("/"))
                                        servletPath = servletPath + "/";
                                    servletPath = servletPath + realServletName;
                                }
                                pathInfo = pathInfo.substring(realServletName.length() + 1);
                                if (pathInfo.equals("") || pathInfo.equals("/"))
                                    pathInfo = null;
                            }
                        } else {
                            encodedUriSansQ = null;
                        }
                    }
                }
                servlet = new ServletInvoker(webapp);
                // to handle specific cases. jsp page with bad syntax
                // we will get here by looking at web.xml for class
                // name or using the class or jsp name as alias
                // in the cases where there is no mapping return 404
                if (targetServlet == null && realServletName == null) {
                    target = null;
                } else {
                    ((ServletInvoker) servlet).setupServlet(targetServlet, realServletName, filterManager);
                }
            }
            Invoker invoker;
            if (servlet instanceof Invoker) {
                invoker = (Invoker) servlet;
            } else {
                if (isServletMapping) {
                    servlet = webapp.loadServlet(servletName, target);
                }
                ServletInvoker servletInvoker = new ServletInvoker(webapp);
                servletInvoker.setupServlet(servlet, servletName, filterManager);
                invoker = servletInvoker;
            }
            // Set up the Invoker
            if (chain == null) {
                chain = new JRunInvokerChain();
            }
            chain.add(invoker);
        } catch (IOException ioe) {
            target = null;
            webapp.getLogger().logError(ioe);
        } 
        // remember the failure so invoke() can report it
        catch ( UnavailableException ue ) {
            webapp.getLogger().logError( ue );
            this.unavailable = ue;
        }
        catch (ServletException e) {
            target = null;
            webapp.getLogger().logError(e);
        } finally {
            thread.setContextClassLoader(oldClassLoader);
        }
    }

    private Servlet loadFromAlias(WebApplicationService webapp) throws IOException, ServletException {
        Servlet targetServlet = null;
        String cls = null;
        ServletMetaData md = webapp.getWebAppMetaData().getServlet(realServletName);
        String servletName = realServletName;
        if (md != null) {
            cls = md.getServletClass();
            // could be a jsp file then
            if (cls == null) {
                servletJSPPath = md.getJSPFile();
                if (encodedUriSansQ == null)
                    encodedUriSansQ = md.getJSPFile();
                if (md.getJSPFile() != null) {
                    // A servlet declared with only a JSP file is loaded through the JSP servlet
                    // class. With no metadata, cls stays null and the lookup is by name only.
                    cls = "jrun.jsp.JSPServlet";
                }
            } else {
                if (encodedUriSansQ == null)
                    encodedUriSansQ = cls;
            }
        }
        targetServlet = webapp.loadServlet(servletName, cls);
        return targetServlet;
    }

    static final HttpServletResponse getIncludeResponse(HttpServletResponse httpResponse) {
        // A new include wrapper is created on every call.
        return new IncludeResponseWrapper(httpResponse);
    }

    private ServletResponse removeJSPIncludeWrappers(ServletResponse response) {
        ServletResponse r;
        // Deactivates every JSPIncludeResponse layer and returns the innermost non-wrapper
        // response.
        for (r = response;
             r instanceof ServletResponseWrapper;
             r = ((ServletResponseWrapper) r).getResponse()) {
            if (r instanceof JSPIncludeResponse)
                ((JSPIncludeResponse) r).deactivate();
        }
        return r;
    }
}
