/*
 * Writes each log event as a small XML record appended to a file, and exposes the file name
 * through the management interface it implements. Each event passed to logEvent has its level,
 * message and exception text read from the event's variable table. These are escaped with
 * escapeXml and written as one <log> block. The file is opened and closed on every call, so flush
 * has nothing to do.
 */
package jrun.samples.logging;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import solberel.logger.LogEvent;
import solberel.logger.LogEventHandler;

public class XMLLogEventHandler extends LogEventHandler implements XMLLogEventHandlerMBean {

    /**
     * Target path; a relative name resolves against the working directory, and setFilename
     * restores this default when given null.
     */
    protected String filename = "xml.log";

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("MM/HH hh:mm:ss");

    protected String defaultFormat = null;

    public XMLLogEventHandler() { }

    public void init(Properties props) {
        dateFormat = new SimpleDateFormat("MM/HH hh:mm:ss");
    }

    public void setFilename(String val) {
        if(val == null) this.filename = "xml.log";
        else this.filename = val;
    }

    public String getFilename() {
        return this.filename;
    }

    /**
     * Synchronized so two events never interleave their lines in the file. Any failure, such as an
     * unwritable path, is printed and the method still returns true.
     */
    public synchronized boolean logEvent(LogEvent evt) {

        PrintWriter pw = null;

        try {

             FileOutputStream fos = new FileOutputStream(filename, true);
             // The stream is opened in append mode, which keeps earlier records, and the writer
             // flushes on each println.
             pw = new PrintWriter(fos, true);

             Hashtable vars = evt.getVariables(defaultFormat);
             String level     = (String) vars.get("log.level");
             String msg       = (String) vars.get("log.message");
             String exception = (String) vars.get("log.exception");

             Date d = new Date();
             synchronized(dateFormat) {
                 String sd = dateFormat.format(d);
             }

             pw.println("<log>");
             // The timestamp is written with Date.toString().
             pw.println(" <time>" + d + "</time>");
             pw.println(" <level>" + escapeXml(level) + "</level>");
             pw.println(" <message>" + escapeXml(msg) + "</message>");
             pw.println(" <exception>" + escapeXml(exception) + "</exception>");
             pw.println("</log>");

        }
        catch(Exception ex) {
             ex.printStackTrace();
        }
        finally {
             if(pw != null) pw.close();
        }

        return true;
    }

    private static String escapeXml(String s) {
        // A null value becomes the four-character text "null", so a missing exception is written
        // as <exception>null</exception>.
        if(s == null) return String.valueOf(s);
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Replaces the five characters reserved in XML; for example a<b & c becomes a&lt;b
            // &amp; c.
            switch(ch) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(ch);
            }
        }
        return sb.toString();
    }

    public void flush() { }
}
