/*
 * Checks that HeaderDateFormat parses the three HTTP date forms and a value with a trailing
 * parameter, and rejects free text. It also checks that JRunCookieUtils reads a Cookie request
 * header into Cookie objects and writes Set-Cookie values, both for a path cookie and for an
 * expired secure one.
 */
package jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Vector;

import javax.servlet.http.Cookie;

import org.junit.Test;

/**
 * Parsing and writing of the date and cookie headers.
 */
public class HeaderRulesTest
{
    private final HeaderDateFormat format = new HeaderDateFormat("EE, dd MMM yyyy HH:mm:ss z");

    @Test
    public void readsTheThreeHttpDateForms() throws Exception
    {
        // Milliseconds since the epoch; the first assertion pins the text this formats to, and
        // every later form must parse back to exactly this number.
        long time = 784111777000L;
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", format.formatDate(time));
        assertEquals(time, format.parseDate("Sun, 06 Nov 1994 08:49:37 GMT"));
        assertEquals(time, format.parseDate("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(time, format.parseDate("Sun Nov  6 08:49:37 1994"));
        // Text after a semicolon is ignored by the parser.
        assertEquals(time, format.parseDate("Sun, 06 Nov 1994 08:49:37 GMT; length=1234"));
    }

    @Test(expected = ParseException.class)
    public void refusesOtherDates() throws Exception
    {
        format.parseDate("yesterday");
    }

    private static Cookie[] parse(String header)
    {
        Vector v = new Vector();
        v.addElement(header);
        return JRunCookieUtils.getCookies(v.elements(), null);
    }

    @Test
    public void parsesCookieHeaders()
    {
        // Of the five pairs, only JSESSIONID and theme become cookies, because the $ attributes
        // and Domain attach to cookies instead of creating them; surrounding quotes are stripped
        // from values.
        Cookie[] cookies = parse("$Version=\"1\"; JSESSIONID=\"abc\"; $Path=\"/\"; theme=dark;Domain=x");
        assertEquals(2, cookies.length);
        assertEquals("JSESSIONID", cookies[0].getName());
        assertEquals("abc", cookies[0].getValue());
        assertEquals("theme", cookies[1].getName());
        assertEquals("dark", cookies[1].getValue());
        // A header holding only the version attribute yields null, not an empty array.
        assertNull(parse("$Version=1"));
    }

    @Test
    public void writesSetCookieHeaders()
    {
        Cookie session = new Cookie("JSESSIONID", "abc");
        session.setPath("/");
        assertEquals("JSESSIONID=abc; Path=/", JRunCookieUtils.toHeader(session));
        Cookie gone = new Cookie("old", "");
        gone.setMaxAge(0);
        gone.setSecure(true);
        String header = JRunCookieUtils.toHeader(gone);
        // A zero max age is written as a past Expires date, which makes a browser drop the cookie;
        // only the start is compared because more attributes may follow.
        assertTrue(header, header.startsWith("old=; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Secure"));
    }
}
