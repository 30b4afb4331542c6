/*
 * Implements the request object handed to servlets, reading headers, cookies, locales and form
 * parameters lazily and caching each until the request is reset. One instance is kept per
 * connection and reused through create, which calls resetRequest to clear every cache. Form
 * parameters from a url-encoded POST or PUT body are parsed on first use. Parsing marks the input
 * stream and resets it afterwards, so the body stays readable. getInputStream and getReader
 * exclude each other, and both trigger that parsing before handing out the body.
 */
package jrun.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpUtils;

import solberel.logger.Logger;
import solberel.util.Locale2Charset;
import solberel.util.MIME2Java;
import solberel.util.MultiKeyContainer;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;
import solberel.util.StringUtils;

/**
 * Implementation of the request passed to the servlet, webmethod, or whatever
 */
public final class JRunRequest extends RequestWrapper implements HttpConstants
{
    public static final String DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";

    /**
     * Set by getInputStream; once true, getReader refuses to open a character reader over the same
     * body.
     */
    protected boolean calledGetInputStream;
    protected BufferedReader inReader;
    private static final Enumeration emptyEnumeration = new ObjectArrayEnumeration();
    protected AcceptLanguage lang_list;
    protected AcceptCharset charset_list;
    private static final byte[] ABYTE = {
        (byte) 'a' };
    protected final Logger logger;
    /**
     * True while params is stale; every parameter accessor parses first, clears the flag, and then
     * reads params.
     */
    boolean paramsNew;
    private final MultiKeyContainer params;
    protected int contentLength;
    protected String contentType;
    protected String characterEncoding;
    protected Cookie[] cookies;
    protected boolean gotCookies;
    private final ServletInputStream inputStream;

    // simple constructor
    public JRunRequest(ServletConnection conn, Logger logger)
    {
        super(conn);
        inputStream = conn.getIn();
        params = new MultiKeyContainer();
        this.logger = logger;
        resetRequest();
    }

    // pools request
    static JRunRequest create(ServletConnection conn, WebApplicationService webapp)
    {
        JRunRequest request = conn.getRequestWrapper();
        if (request == null) {
            request = new JRunRequest(conn, webapp.getLogger());
            conn.setRequestWrapper(request);
        }
        else {
            request.resetRequest();
        }
        return request;
    }

    private void resetRequest()
    {
        calledGetInputStream = false;
	inReader = null;
        params.clear();
	paramsNew = true;
        // -2 marks the Content-Length header as not yet read, so getContentLength fetches it once.
        contentLength = -2;
        contentType = null;
        lang_list = null;
        charset_list = null;
        characterEncoding = null;
        cookies = null;
        gotCookies = false;
    }


    /**
     * An encoding set through setCharacterEncoding wins; otherwise the charset parameter of
     * Content-Type is used, and null means neither is present.
     */
    public String getCharacterEncoding()
    {
        String charset;
        getHeaders("abc");
        new AcceptLanguage(getHeaders("Accept-Charset"));
        if (characterEncoding != null)
            return characterEncoding;

        if (isCharsetPresent(getContentType())) {
            charset = getCharEncoding(getContentType());
        }
        else {
            charset = null;
        }
	return charset;
    }

    public void setCharacterEncoding(String enc)
        throws UnsupportedEncodingException
    {
        // Decoding one byte with the given name throws UnsupportedEncodingException before any
        // state changes, so a bad name leaves the request untouched.
        new String(ABYTE, enc);
	// Parameters already parsed are discarded so the next access decodes them again with the new
	// encoding.
	paramsNew = true;
	params.clear();
	characterEncoding = enc;
    }

    private String getCharsetFromFirstLocale()
    {
        String cset = null;
	if (lang_list.exists())
	{
	    Locale loc = lang_list.getFirstLocale();
	    String lang = loc.getLanguage();
	    String country = loc.getCountry().toLowerCase();
	    if ((lang == null) || (lang.length() == 0))
	    {
		return cset;
	    }
	    String code;
	    if ((country == null) || (country.length() == 0))
	    {
		code = lang;
	    }
	    else
	    {
		code = lang + "-" + country;
	    }
	    String[] clist = Locale2Charset.lookup(code);
	    if ((clist == null) || (clist.length <= 0))
	    {
		return cset;
	    }
	    cset = clist[0];
	}
	return cset;
    }

    public int getContentLength() {
        if (contentLength == -2) {
            contentLength = getIntHeader("Content-Length");
        }
        return contentLength;
    }


    public String getContentType() {
        if (contentType == null) {
            contentType = getHeader("Content-Type");
        }
        return contentType;
    }

    /**
     * getLocales never returns an empty enumeration, so the first element always exists.
     */
    public java.util.Locale getLocale()
    {
        Enumeration e = getLocales();
	return (Locale)e.nextElement();
    }

    public Enumeration getLocales()
    {
        if (lang_list == null) {
	    lang_list = new AcceptLanguage(getHeaders("Accept-Language"));
	}
	Enumeration locales = lang_list.getLocales();
	// With no usable Accept-Language entries, the server's default locale is the single result.
	if (locales.hasMoreElements())
	{
	    return locales;
	} else {
	    Vector v = new Vector();
	    v.add(Locale.getDefault());
	    return  v.elements();
	}
    }

    public ServletInputStream getInputStream()
        throws IOException
    {
	// A reader over the same body excludes the byte stream.
	if (inReader != null)
	    throw new IllegalStateException();
	calledGetInputStream = true;

	// Parameters are parsed before the stream is handed out; parsing rewinds the body, so the
	// caller still reads it from the start.
	if (paramsNew) {
	    paramsNew = false;
	    getParameters();
	}
        return inputStream;
    }

    public String getParameter(String name)
    {
	if (paramsNew) {
	    paramsNew = false;
	    getParameters();
        }
	return (String)params.get(name);
    }

    public Enumeration getParameterNames()
    {
	if (paramsNew) {
	    paramsNew = false;
	    getParameters();
        }
	// A shared empty enumeration is returned when there are no parameters.
	if (params == null || params.size() == 0) {
            return emptyEnumeration;
        }
	return params.keys();
    }

    public String[] getParameterValues(String name)
    {
	if (paramsNew) {
	    paramsNew = false;
	    getParameters();
	}
	if (params != null)
	{
	    return params.getAll(name);
	}
	return null;
    }

    public BufferedReader getReader()
	throws IOException
    {
	if (calledGetInputStream)
	    throw new IllegalStateException(RB.getString(this, "JRunRequest.AlreadyGotInputStream"));

	if (inReader == null) {
            String enc;
	    if (paramsNew) {
		paramsNew = false;
		getParameters();
            }
            // When no charset is known, ISO-8859-1 is set. The parameters parsed above were
            // decoded as ISO-8859-1 already and are kept: the reader consumes the body.
            enc = getCharacterEncoding();
            if (enc == null) {
                enc = DEFAULT_CHARACTER_ENCODING;
                characterEncoding = enc;
            }

            try {
                inReader = new BufferedReader(new InputStreamReader(inputStream, enc));
            }
            catch (UnsupportedEncodingException use) {
                // unknown encoding name, so retry with the Java name for this MIME charset
		inReader = new BufferedReader(new InputStreamReader(inputStream, MIME2Java.convert(enc)));
            }
        }
	return inReader;
    }

    public Cookie[] getCookies()
    {
	if (!gotCookies)
	{
	    cookies =
                JRunCookieUtils.getCookies(
                                           getHeaders("Cookie"),
                                           logger);
	    gotCookies = true;
	}
        return cookies;
    }

    public String getRequestedSessionId()
    {
        return null;
    }

    public boolean hasMoreElements()
    {
        return false;
    }

    public Object nextElement()
    {
        throw new NoSuchElementException();
    }

    private void getParameters()
    {
	String method = getMethod();
        String contentType = StringUtils.stripParamsFromHeader(getContentType());
	// Only a url-encoded POST or PUT body is parsed; query-string handling and other content types
	// are left to other code.
	if (("POST".equals(method) || "PUT".equals(method)) &&
            "application/x-www-form-urlencoded".equalsIgnoreCase(contentType))
	{
            int contentLength = getContentLength();

            try {
                // mark so the body can be rewound after parsing
                inputStream.mark(contentLength);
                Hashtable h = parsePostData(contentLength, inputStream);
                if (h != null) {
                    params.add(h);
                }
            }
	    catch (IllegalArgumentException e) {
            }

            // rewind the stream to the mark
            try {
                inputStream.reset();
            }
            catch (IOException ioe) {
                if (logger.isDebugEnabled()) {
                    logger.logDebug(RB.getString(this, "JRunRequest.ErrorResetting"), ioe);
                }
            }
        }
    }

    private Hashtable parsePostData(int len, ServletInputStream in)
    {
        Hashtable h = HttpUtils.parsePostData(len, in);

        String enc = getCharacterEncoding();
        if (enc != null) {
            for (Iterator iterator = h.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String)iterator.next();
                Object value = h.get(key);
                if (value instanceof String) {
                    value = reencode((String) value, enc);
                }
                else if (value instanceof String[]) {
                    String[] values = (String[])value;
                    String[] newvalues = new String[values.length];
                    for (int i = 0; i < values.length; i++) {
                        newvalues[i] = reencode(values[i], enc);
                    }
                    value = newvalues;
                }
                h.put(key, value);
            }
	}

        return h;
    }

    private String reencode(String str, String enc)
    {
        try {
            str = new String(str.getBytes(DEFAULT_CHARACTER_ENCODING), enc);
        }
        catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(uee.getMessage());
        }
        return str;
    }

    // ---------- Static methods for parsing request data ----------

    static final String CHAR_ENCODING_KEY = "charset=";

    // Assumes the string "charset=" only appears as the
    // charset parameter, not elsewhere in the media type.
    static String getCharEncoding(String ctype)
    {
        // For "text/html; charset=UTF-8; level=1", the text after "charset=" is cut at the next
        // semicolon, giving "UTF-8"; with no charset parameter, ISO-8859-1 is returned.
        String encoding;
        encoding = null;
        if ((ctype != null) && (ctype.indexOf(CHAR_ENCODING_KEY) != -1))
        {
            int i = ctype.indexOf(CHAR_ENCODING_KEY);
            encoding = ctype.substring(i + CHAR_ENCODING_KEY.length());
            i = encoding.indexOf(";");
            if (i > -1) {
                encoding = encoding.substring(0, i);
            }
        }

        if (encoding != null) {
            return encoding;
        }

        // default encoding
        return DEFAULT_CHARACTER_ENCODING;
    }

    //see comment in routine getCharEncoding()
    static boolean isCharsetPresent(String ctype)
    {
        if ((ctype != null) && (ctype.indexOf(CHAR_ENCODING_KEY) != -1))
            return true;
        else
            return false;
    }
}
