package jrun.servlet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses HTTP header dates in GMT. One instance is shared by every connection, so
 * each method is synchronized.
 */
public class HeaderDateFormat
{
    private final SimpleDateFormat format;
    /**
     * The older forms a client may still send: RFC 850 and asctime.
     */
    private final SimpleDateFormat[] older;

    public HeaderDateFormat (String pattern)
    {
        format = create (pattern);
        older = new SimpleDateFormat[] {
            create ("EEEE, dd-MMM-yy HH:mm:ss z"),
            create ("EEE MMM d HH:mm:ss yyyy")
        };
    }

    private static SimpleDateFormat create (String pattern)
    {
        // Locale.US keeps day and month names in English whatever the default locale; every header
        // date is in GMT.
        SimpleDateFormat f = new SimpleDateFormat (pattern, Locale.US);
        f.setTimeZone (TimeZone.getTimeZone ("GMT"));
        return f;
    }

    public synchronized String formatDate (long time)
    {
        return format.format (new java.util.Date (time));
    }

    /**
     * Parameters after a ';', such as "; length=...", are ignored.
     */
    public synchronized long parseDate (String s) throws ParseException
    {
        int semi = s.indexOf (';');
        if (semi != -1)
            s = s.substring (0, semi);
        s = s.trim ();
        try
        {
            return format.parse (s).getTime ();
        }
        catch (ParseException pe)
        {
            // The older forms are tried only after the main pattern fails, in the order listed.
            for (int i = 0; i < older.length; i++)
            {
                try
                {
                    return older[i].parse (s).getTime ();
                }
                catch (ParseException ignored)
                {
                }
            }
            // When all fail, the main pattern's exception is thrown, not that of an older form.
            throw pe;
        }
    }
}
