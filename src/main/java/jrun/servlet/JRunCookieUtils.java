package jrun.servlet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

import solberel.logger.Logger;
import solberel.util.NoCaseContainer;
import solberel.util.RB;

/**
 * Cookies of one exchange: the ones a response sets, written as Set-Cookie headers when it
 * commits, and the parsing of a request's Cookie headers.
 */
public class JRunCookieUtils
{
    private final Vector cookies = new Vector ();

    public JRunCookieUtils ()
    {
    }

    public void add (Cookie cookie)
    {
        // Duplicates are kept: a cookie added twice gives two Set-Cookie headers.
        cookies.addElement (cookie);
    }

    public void clear ()
    {
        cookies.removeAllElements ();
    }

    /**
     * Adds one Set-Cookie header for every cookie, in the order they were added.
     */
    public void addHeadersTo (NoCaseContainer headers)
    {
        // add rather than set, so each cookie keeps a header of its own.
        for (int i = 0; i < cookies.size (); i++)
            headers.add ("Set-Cookie", toHeader ((Cookie) cookies.elementAt (i)));
    }

    static String toHeader (Cookie cookie)
    {
        StringBuffer sb = new StringBuffer ();
        int version = cookie.getVersion ();
        sb.append (cookie.getName ()).append ('=');
        String value = cookie.getValue ();
        if (value != null)
        {
            // Only version 1 and above quote the value; a version 0 value is written as it is.
            if (version > 0)
                sb.append ('"').append (value).append ('"');
            else
                sb.append (value);
        }
        if (version > 0)
        {
            sb.append ("; Version=").append (version);
            if (cookie.getComment () != null)
                sb.append ("; Comment=\"").append (cookie.getComment ()).append ('"');
        }
        if (cookie.getDomain () != null)
            sb.append ("; Domain=").append (cookie.getDomain ());
        int maxAge = cookie.getMaxAge ();
        // A negative max age, the Cookie default, leaves out both Max-Age and Expires, so the
        // cookie lasts for the browser session.
        if (maxAge >= 0)
        {
            if (version > 0)
                sb.append ("; Max-Age=").append (maxAge);
            // A new formatter per call, since SimpleDateFormat is not safe to share between
            // threads.
            SimpleDateFormat f = new SimpleDateFormat ("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
            f.setTimeZone (TimeZone.getTimeZone ("GMT"));
            // A max age of 0 deletes the cookie, so its date lies in the past.
            long expires = (maxAge == 0) ? 10000L : System.currentTimeMillis () + maxAge * 1000L;
            // Expires goes out for every version; 1000L keeps maxAge times 1000 in long, so 3600
            // adds 3,600,000 ms without int overflow.
            sb.append ("; Expires=").append (f.format (new Date (expires)));
        }
        if (cookie.getPath () != null)
            sb.append ("; Path=").append (cookie.getPath ());
        if (cookie.getSecure ())
            sb.append ("; Secure");
        return sb.toString ();
    }

    /**
     * Parses the values of the request's Cookie headers. Attributes such as $Version and $Path
     * are skipped, quotes around a value are removed, and an invalid name is logged and skipped.
     *
     * @return the cookies, or null when there are none
     */
    public static Cookie[] getCookies (Enumeration headerValues, Logger logger)
    {
        Vector found = new Vector ();
        while (headerValues != null && headerValues.hasMoreElements ())
        {
            String header = (String) headerValues.nextElement ();
            if (header == null)
                continue;
            int start = 0;
            int length = header.length ();
            while (start < length)
            {
                int end = header.indexOf (';', start);
                if (end == -1)
                    end = length;
                String pair = header.substring (start, end).trim ();
                // Advanced before the checks below, so a skipped pair cannot stall the loop.
                start = end + 1;
                int eq = pair.indexOf ('=');
                if (pair.length () == 0 || pair.charAt (0) == '$')
                    continue;
                // A pair without '=' becomes a cookie with an empty value.
                String name = (eq == -1) ? pair : pair.substring (0, eq).trim ();
                String value = (eq == -1) ? "" : pair.substring (eq + 1).trim ();
                // Length above 1, so a lone '"' is kept as the value.
                if (value.length () > 1 && value.charAt (0) == '"' && value.charAt (value.length () - 1) == '"')
                    value = value.substring (1, value.length () - 1);
                try
                {
                    // The Cookie constructor rejects invalid or reserved names with
                    // IllegalArgumentException; only that cookie is dropped.
                    found.addElement (new Cookie (name, value));
                }
                catch (IllegalArgumentException iae)
                {
                    if (logger != null)
                        logger.logWarning (RB.getString (JRunCookieUtils.class, "JRunCookieUtils.InvalidCookie", name));
                }
            }
        }
        if (found.size () == 0)
            return null;
        Cookie[] result = new Cookie[found.size ()];
        found.copyInto (result);
        return result;
    }
}
