/*
 * Abstract base that serves as both the request and the response of one HTTP exchange, while
 * subclasses supply the protocol details through the abstract methods. readRequest clears the
 * per-request state and binds the connection to the current thread, which getCurrent then reads.
 * Response headers and cookies build up in headersOut and cookiesOut until a subclass calls
 * commitHeaders. That call picks a default status and reason, folds the cookies into the headers,
 * marks the response committed, and writes the status and then the headers. Once the response is
 * committed, the header and cookie setters do nothing. Many servlet API methods here only throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package jrun.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import solberel.metrics.Metrics;
import solberel.util.FastHashtable;
import solberel.util.NoCaseContainer;
import solberel.util.RB;

public abstract class ServletConnection implements
    HttpServletRequest, HttpServletResponse, HttpConstants
{
    /**
     * One formatter shared by every connection. getDateHeader uses it for parsing and
     * formatDateHeader uses it for output, with the pattern giving day name, day, month, year,
     * time and zone.
     */
    private static HeaderDateFormat dateFormat =
        new HeaderDateFormat ("EE, dd MMM yyyy HH:mm:ss z");

    /**
     * Holds, for each thread, the connection most recently passed through readRequest. Nothing in
     * this class ever clears it.
     */
    private static ThreadLocal current = new ThreadLocal();

    /**
     * Request attributes, created as a FastHashtable in the constructor and emptied by every
     * readRequest.
     */
    private final Hashtable attr;
    /**
     * Incoming headers, emptied by readRequest. This class never reads it directly, because header
     * lookups go through the abstract getHeader.
     */
    protected final NoCaseContainer headersIn;
    /**
     * Built once by setInputStream and retargeted after that, so the object getIn returns stays
     * the same across requests.
     */
    protected ServletIn in;

    /**
     * Set and read only through the package-private accessors below.
     */
    private JRunResponse responseWrapper;
    private JRunRequest  requestWrapper;

    /***
     * JRun metrics stuff, or null
     */
    public Metrics metrics;

    /**
     * Byte counters taken from the constructor. They are public and are not updated anywhere in
     * this class.
     */
    public int bytesIn;
    public int bytesOut;

    /**
     * Response headers collected until commitHeaders writes them. Both readRequest and reset empty
     * it.
     */
    protected final NoCaseContainer headersOut;
    /**
     * Only commitHeaders sets this to true, and readRequest sets it back to false. Every header
     * and cookie setter checks it first.
     */
    protected boolean committed;

    /**
     * setHeader sets this to true when the name is Accept-Ranges or Content-Range in any letter
     * case.
     */
    protected boolean isRangeResponse = false;

    /**
     * Zero means no status has been chosen yet, and commitHeaders turns it into 200.
     */
    protected int status;
    /**
     * Null means commitHeaders will fill it from reason(status, null).
     */
    private String statusMessage;
    /**
     * Outgoing cookies, turned into headers in headersOut at commit time.
     */
    private final JRunCookieUtils cookiesOut;
    /**
     * This class never assigns it. It is read through getDosException.
     */
    protected DenialOfServiceException dosException;

    protected ServletConnection ( final Metrics metrics, final int bytesIn,
                                  final int bytesOut )
    {
        headersIn = new NoCaseContainer ();
        headersOut = new NoCaseContainer ();
        cookiesOut = new JRunCookieUtils ();
        attr = new FastHashtable ();
        this.metrics = metrics;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    /**
     * Returns the exception rather than throwing it, so that each stub can write "throw
     * unsupported()". The message names the runtime subclass.
     */
    private RuntimeException unsupported()
    {
        return new UnsupportedOperationException
                ("not implemented in " + getClass());
    }

    /**
     * Resets every piece of per-request state, so one connection object can serve a series of
     * requests. It also makes this connection the one that getCurrent returns on this thread.
     */
    protected void readRequest() throws IOException
    {
        attr.clear();
        headersIn.clear();
        current.set (this);
        committed = false;
        headersOut.clear ();
        cookiesOut.clear ();
        status = 0;
        statusMessage = null;
    }

    /***
     * Returns the current servlet connection for this thread.  Do not
     * confuse with getRequest().
     */
    public static final ServletConnection getCurrent ()
    {
        return (ServletConnection) current.get();
    }

    final JRunResponse getResponseWrapper ()
    {
        return responseWrapper;
    }

    final void setResponseWrapper(JRunResponse responseWrapper)
    {
        this.responseWrapper = responseWrapper;
    }

    final JRunRequest getRequestWrapper ()
    {
        return requestWrapper;
    }

    final void setRequestWrapper(JRunRequest requestWrapper)
    {
        this.requestWrapper = requestWrapper;
    }

    /***
     * Subclasses must override this to finish the current request without
     * destroying the connection.
     */
    protected void closeInputStream() throws IOException
    {
        // Default for connections that cannot end a request without closing, so any caller on such
        // a subclass gets an exception.
        throw new UnsupportedOperationException ();
    }

    /***
     * Subclasses should call this method to update the cached content stream
     * on a request.  Do not recreate the in field.
     */
    protected final void setInputStream (InputStream newIn)
    {
        // The first call wraps the stream, and later calls only swap the source inside the
        // existing wrapper, which keeps the in field the same object.
        if (in == null)
            in = new ServletIn (newIn, this);
        else
            in.setInputStream (newIn);
    }

    protected final ServletInputStream getIn ()
    {
        return in;
    }

    public abstract void writeHeader (String name, String value)
        throws IOException;

    public abstract void writeStatus (int status, String reason)
        throws IOException;

    public abstract void resetState ();

    public void setAttribute (String name, Object o)
    {
        // A null value removes the name, so getAttribute then returns null rather than holding a
        // null entry.
        if (o == null)
            removeAttribute (name);
        else
            attr.put (name, o);
    }

    public Object getAttribute (String name)
    {
        return attr.get (name);
    }

    public Enumeration getAttributeNames ()
    {
        // The enumeration comes straight from the hashtable's keys. Changing attributes while
        // walking it is not guarded here.
        return attr.keys ();
    }

    public void removeAttribute (String name)
    {
        attr.remove (name);
    }

    public abstract String getProtocol ();
    public abstract String getScheme ();
    public abstract String getServerName ();
    public abstract int getServerPort ();
    public abstract String getRemoteAddr ();
    public abstract String getRemoteHost ();
    public abstract boolean isSecure ();
    public abstract String getAuthType ();
    public abstract String getMethod ();
    public abstract String getQueryString ();
    public abstract String getRemoteUser ();
    public abstract String getRequestURI ();
    public abstract String getHeader (String name);
    public abstract Enumeration getHeaderNames ();
    public abstract String getRealPath (String path);
    public abstract void setBufferSize (int size);
    public abstract void resetBuffer ();
    public abstract int getBufferSize ();
    public abstract void flushBuffer () throws IOException;
    public abstract ServletOutputStream getOutputStream () throws IOException;

    public abstract Enumeration getHeaders (String name);

    // request stubs (params, sessions, roles)

    public String getCharacterEncoding ()
    {
        // This method and every other request method down to getRequestedSessionId throw
        // UnsupportedOperationException until a subclass overrides them.
        throw unsupported();
    }

    public void setCharacterEncoding (String s)
        throws UnsupportedEncodingException
    {
        throw unsupported();
    }

    public String getParameter (String name)
    {
        throw unsupported();
    }

    public Enumeration getParameterNames ()
    {
        throw unsupported();
    }

    public String [] getParameterValues (String name)
    {
        throw unsupported();
    }

    public BufferedReader getReader () throws IOException
    {
        throw unsupported();
    }

    public ServletInputStream getInputStream () throws IOException
    {
        throw unsupported();
    }

    public Locale getLocale ()
    {
        throw unsupported();
    }

    public Enumeration getLocales ()
    {
        throw unsupported();
    }

    public RequestDispatcher getRequestDispatcher (String s)
    {
        throw unsupported();
    }

    public Map getParameterMap ()
    {
        throw unsupported();
    }

    public Cookie[] getCookies ()
    {
        throw unsupported();
    }

    public String getPathInfo ()
    {
        throw unsupported();
    }

    public String getPathTranslated ()
    {
        throw unsupported();
    }

    public boolean isRequestedSessionIdValid ()
    {
        throw unsupported();
    }

    public boolean isRequestedSessionIdFromCookie ()
    {
        throw unsupported();
    }

    public boolean isRequestedSessionIdFromURL ()
    {
        throw unsupported();
    }

    public boolean isRequestedSessionIdFromUrl ()
    {
        throw unsupported();
    }

    public String getServletPath ()
    {
        throw unsupported();
    }

    public String getContextPath ()
    {
        throw unsupported();
    }

    public HttpSession getSession ()
    {
        throw unsupported();
    }

    public HttpSession getSession (boolean create)
    {
        throw unsupported();
    }

    public boolean isUserInRole (String role)
    {
        throw unsupported();
    }

    public Principal getUserPrincipal ()
    {
        throw unsupported();
    }

    public StringBuffer getRequestURL ()
    {
        throw unsupported();
    }

    public String getRequestedSessionId ()
    {
        throw unsupported();
    }

    /***
     * Parse the Content-Length header from the request, if any.  Return -1 if
     * the header is not present.
     */
    public int getContentLength ()
    {
        // Returns -1 when the header is absent. A non-numeric value throws NumberFormatException
        // from getIntHeader.
        return getIntHeader ("Content-Length");
    }

    /***
     * Get the Content-Type header from the request, if any.  Return null if
     * the header is not present.
     */
    public String getContentType ()
    {
        return getHeader ("Content-Type");
    }

    /***
     * Return the Unix time value for an HTTP header date, or -1 if the header
     * is not present.  Throws IllegalArgumentException if the date is not
     * correctly formatted.
     */
    public final long getDateHeader (String name)
    {
        long data;

        String s = getHeader (name);
        if ( s != null )
        {
            try
            {
                // A ParseException is checked, but the servlet method cannot declare it, so it is
                // rethrown below as an unchecked IllegalArgumentException carrying the same
                // message.
                data = dateFormat.parseDate(s);
            }
            catch ( ParseException pe )
            {
                throw new IllegalArgumentException (pe.getMessage());
            }
        }
        else
        {
            data = -1;
        }

        return data;
    }

    /***
     * Parse the named header from the request as an integer, if any.  Return
     * -1 if the header is not present.
     */
    public final int getIntHeader (String name)
    {
        String val = getHeader (name);
        // For example, "42" gives 42, a missing header gives -1, and "abc" throws
        // NumberFormatException.
        return ( val != null ? Integer.parseInt(val) : -1 );
    }

    // response stubs (character encoding, locales)

    public PrintWriter getWriter () throws IOException
    {
        // The response methods from here through sendRedirect are stubs that throw
        // UnsupportedOperationException unless a subclass overrides them.
        throw unsupported();
    }

    public void setLocale (Locale loc)
    {
        throw unsupported();
    }

    public String encodeURL (String url)
    {
        throw unsupported();
    }

    public String encodeUrl (String url)
    {
        throw unsupported();
    }

    public String encodeRedirectURL (String url)
    {
        throw unsupported();
    }

    public String encodeRedirectUrl (String url)
    {
        throw unsupported();
    }

    public void sendError (int err) throws IOException
    {
        throw unsupported();
    }

    public void sendError (int err, String msg) throws IOException
    {
        throw unsupported();
    }

    public void sendRedirect (String location) throws IOException
    {
        throw unsupported();
    }

    /***
     * Set the Content-Length header on the response.
     */
    public void setContentLength (int length)
    {
        // For example, a length of 1024 becomes the header value "1024" through setIntHeader. The
        // call has no effect after commit.
        setIntHeader ("Content-Length", length);
    }

    /***
     * Set the Content-Type header on the response.
     */
    public void setContentType (String type)
    {
        setHeader ("Content-Type", type);
    }

    public final boolean containsHeader (String name)
    {
        return headersOut.containsKey (name);
    }

    /***
     * Generic methods for setting/adding headers, ignored once the response
     * is committed.  Setting a range header marks this as a range response.
     */

    public final void setHeader (String name, String val)
    {
        // Once the response is committed, the header has already been sent, so the call is
        // silently dropped.
        if (!committed)
        {
            // The name is compared ignoring case, so "content-range" also marks a range response.
            // addHeader never sets this flag.
            if ( name.equalsIgnoreCase ("Accept-Ranges") ||
                 name.equalsIgnoreCase ("Content-Range") )
            {
                isRangeResponse = true;
            }
            // This uses put, while addHeader uses add, so the two methods differ in how they treat
            // a name that is already present.
            headersOut.put (name, val);
        }
    }

    public final void addHeader (String name, String val)
    {
        if (!committed)
            headersOut.add (name, val);
    }

    public final boolean isCommitted ()
    {
        return committed;
    }

    public void reset ()
    {
        // Clears the buffer, headers, cookies and status but leaves committed as it is. After a
        // commit, the later setters stay blocked even though the maps are empty.
        resetBuffer ();
        headersOut.clear ();
        cookiesOut.clear ();
        status = 0;
        statusMessage = null;
    }

    public final void addCookie (Cookie cookie)
    {
        // Cookies added after commit are dropped, because commitHeaders has already turned the
        // earlier ones into headers.
        if (!committed)
            cookiesOut.add (cookie);
    }

    public final void setStatus (int sc)
    {
        // There is no committed check here. A new status only reaches the client if commitHeaders
        // has not run yet.
        status = sc;
    }

    public void setStatus (int status, String message)
    {
        this.status = status;
        statusMessage = message;
    }

    /***
     * Returns date in HTTP header format.  Convenience method for
     * subclasses.
     */
    protected final String formatDateHeader (long time)
    {
        // Uses the shared static formatter, the same one that getDateHeader parses with.
        return dateFormat.formatDate (time);
    }

    public final void addDateHeader (String name, long date)
    {
        if (!committed)
            addHeader (name, formatDateHeader (date));
    }

    public final void setDateHeader (String name, long date)
    {
        if (!committed)
            setHeader (name, formatDateHeader (date));
    }

    public final void setIntHeader (String name, int integer)
    {
        // For example, -1 is written as "-1". The committed check repeats the one inside
        // setHeader.
        if (!committed)
            setHeader (name, Integer.toString (integer));
    }

    public final void addIntHeader (String name, int integer)
    {
        if (!committed)
            addHeader (name, Integer.toString (integer));
    }

    /***
     * Subclasses need to call this method, at the point where the connection
     * becomes committed.  Any subclass-specific headers should be added to the
     * context first.
     */
    protected final void commitHeaders () throws IOException
    {
        // A status still at 0 means nothing set one, so the response goes out as 200.
        if (status == 0)
            setStatus (HttpServletResponse.SC_OK);

        // Passing a null locale makes reason use the default locale. For 200 it returns "OK".
        if (statusMessage == null)
            statusMessage = reason (status, null);

        // Cookies have to become headers before committed is set, because the setters used for
        // that would be ignored afterwards.
        cookiesOut.addHeadersTo (headersOut);
        // Setting the flag before writing means any header call made while writeStatus or
        // writeHeader runs is ignored instead of changing what is being sent.
        committed = true;
        // The status line is written first and the headers after it, through headersOut.writeTo
        // with this connection.
        writeStatus (status, statusMessage);
        headersOut.writeTo (this);
    }

    protected static final String reason (int status, Locale loc)
    {
        // 200 is the common case, so it skips the lookup and the locale entirely.
        if (status == HttpServletResponse.SC_OK)
            return "OK";

        if (loc == null)
            loc = Locale.getDefault ();

        // Each listed code maps to its own key looked up for this class and locale. For example,
        // 404 uses ServletConnection.NotFound and 503 uses ServletConnection.ServiceUnavailable.
        switch (status)
        {
            case HttpServletResponse.SC_CREATED:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.Created", loc);
            case HttpServletResponse.SC_ACCEPTED:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.Accepted", loc);
            case HttpServletResponse.SC_NO_CONTENT:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.NoContent", loc);
            case HttpServletResponse.SC_MOVED_PERMANENTLY:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.MovedPermanently", loc);
            case HttpServletResponse.SC_MOVED_TEMPORARILY:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.MovedTemporarily", loc);
            case HttpServletResponse.SC_NOT_MODIFIED:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.NotModified", loc);
            case HttpServletResponse.SC_BAD_REQUEST:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.BadRequest", loc);
            case HttpServletResponse.SC_UNAUTHORIZED:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.Unauthorized", loc);
            case HttpServletResponse.SC_FORBIDDEN:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.Forbidden", loc);
            case HttpServletResponse.SC_NOT_FOUND:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.NotFound", loc);
            case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.InternalServerError",
                                     loc);
            case HttpServletResponse.SC_NOT_IMPLEMENTED:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.NotImplemented", loc);
            case HttpServletResponse.SC_BAD_GATEWAY:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.BadGateway", loc);
            case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.ServiceUnavailable",
                                     loc);
            default:
                // Any code not listed, such as 418 or 302 under a different constant, falls back
                // to the ServletConnection.Unknown key.
                return RB.getString (ServletConnection.class,
                                     "ServletConnection.Unknown", loc);
        }
    }

    DenialOfServiceException getDosException()
    {
        // Package-private read access to dosException, which this class itself never sets.
        return dosException;
    }
}
