package jrun.servlet;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response handed to the target of an include: it writes into the including response, and
 * its changes to the status, headers, cookies, content type, length and locale are ignored.
 */
public class IncludeResponseWrapper extends HttpServletResponseWrapper
{
    public IncludeResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }

    /**
     * Each of these is a no-op, so the included target cannot change what the including response
     * sends; its body still passes through.
     */
    public void setContentLength(int len) {}
    public void setContentType(String type) {}
    public void setLocale(Locale loc) {}
    public void setStatus(int sc) {}
    public void setStatus(int sc, String msg) {}
    public void addCookie(Cookie cookie) {}
    public void setHeader(String name, String value) {}
    public void addHeader(String name, String value) {}
    public void setDateHeader(String name, long date) {}
    public void addDateHeader(String name, long date) {}
    public void setIntHeader(String name, int value) {}
    public void addIntHeader(String name, int value) {}
}
