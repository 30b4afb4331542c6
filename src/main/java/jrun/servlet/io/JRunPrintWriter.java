/*
 * Buffers characters in an 8 KB ReusableBufferedWriter that feeds an encoding writer built over
 * the servlet output stream. Until setWriter is called, and again after close, the buffer points
 * at a ClosedWriter, so pending text fails with ClosedIOException once it spills or is flushed.
 * Every print and write method catches IOException and only sets the PrintWriter error flag, so
 * callers must use checkError to see failures. Lines end with CR LF on every platform.
 */
package jrun.servlet.io;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.servlet.ServletOutputStream;

import solberel.util.MIME2Java;

/**
 * Reusable PrintWriter with a buffer. System properties are not read or accessed.
 */
public final class JRunPrintWriter extends PrintWriter 
{
    private static final char[] EOL = new char[] { '\r', '\n' }; 
    private final ReusableBufferedWriter writer;
    private final Writer closed;
    private Writer ctbWriter;
    private String encoding;

    public JRunPrintWriter() 
    {
        // The superclass stores the ClosedWriter in out. It is saved in closed and out is then set
        // to null, which close reads as meaning that no stream is attached.
        super(new ClosedWriter(), false);
        writer = new ReusableBufferedWriter(8*1024);
        closed = out;
        out = null;
    }
    
    /**
     * Used by response.getWriter() to set the servlet stream and character encoding.
     */
    public void setWriter(ServletOutputStream stream, String encoding) throws IOException 
    {
        this.encoding = encoding;

        // ISO-8859-1 uses ByteWriter. Any other name goes to OutputStreamWriter, and if the JVM
        // rejects it, the name is mapped with MIME2Java.convert and tried once more; a second
        // UnsupportedEncodingException propagates. A null encoding throws NullPointerException
        // here.
        if (encoding.equals("ISO-8859-1"))
            ctbWriter = new ByteWriter(stream);
        else
            try {
                ctbWriter = new OutputStreamWriter(stream, encoding);
            } catch (UnsupportedEncodingException ex) {
                ctbWriter = new OutputStreamWriter(stream, MIME2Java.convert(encoding));
            }

        // setOut empties the buffer, so any text written before this call is discarded.
        writer.setOut(ctbWriter);
        out = writer;
    }

    /**
     * To avoid writing out the contents. Rewrite same stream back into the buffered stream.
     */
    public void clearBuffer() 
    {
        // Setting the same writer again resets the buffer count to zero, which drops unflushed
        // text without writing it.
        writer.setOut(writer.getOut());
    }

    public int getRemaining()
    {
        // Gives the characters left before the next spill; after 100 characters in the
        // 8192-character buffer this is 8092.
        return writer.getRemaining();
    }

    public String getEncoding() 
    {
        return encoding;
    }
    
    public void close() 
    {
        // A second close does nothing. Once closed, the buffer points at the ClosedWriter, so a
        // later flush sets the error flag.
        if (out != null) {
            flush();
            writer.setOut(closed);
            out = null;
        }
    }

    public void flush()
    {
        try {
            writer.flush();
        } catch(IOException e) { 
            super.setError();
        }
    }

    // ===== PrintWriter Methods ====================================================================
  
    /**
     * Terminate the current line by writing the line separator string.
     */
    public void println() 
    {
        try {
            // CR LF is written here rather than the platform line separator.
            writer.newLine();
        } catch (IOException e) {
            super.setError();
        }
    }

    public void write(int c) 
    {
        try {
            writer.write(c);
        } catch (IOException e) {
            super.setError();
        }
    }
    
    public void write(char buf[], int off, int len) 
    {
        try {
            writer.write(buf, off, len);
        } catch (IOException e) {
            super.setError();
        }
    }
    
    public void write(char buf[]) 
    {
        try {
            writer.write(buf, 0, buf.length);
        } catch (IOException e) {
            super.setError();
        }
    }

    public void write(String s, int off, int len) 
    {
        try {
            writer.write(s, off, len);
        } catch (IOException e) {
            super.setError();
        }
    }

    public void write(String s) 
    {
        try {
            writer.write(s, 0, s.length());
        } catch (IOException e) {
            super.setError();
        }
    }

    public void print(char c) 
    {
        try {
            writer.write(c);
        } catch (IOException e) {
            super.setError();
        }
    }

    public void print(char buf[]) 
    {
        try {
            writer.write(buf, 0, buf.length);
        } catch (IOException e) {
            super.setError();
        }
    }
    
    /**
     * Print a String, or "null" when the string is null.
     */
    public void print(String s) 
    {
        try {
            // A null string prints the four characters null instead of throwing.
            if(s != null)
                writer.write(s, 0, s.length());                    
            else            
                writer.write("null", 0, 4);
        } catch (IOException e) {
            super.setError();
        }
    }

    public void println(char buf[]) 
    {
        try {
            writer.write(buf, 0, buf.length);
            writer.newLine();
        } catch (IOException e) {
            super.setError();
        }
    }

    public void println(String s) 
    {
        try {
            // A null string writes null followed by CR LF in one 6-character write.
            if(s != null) {
                writer.write(s, 0, s.length());
                writer.newLine();
            }
            else
                writer.write("null\r\n", 0, 6);
        } catch (IOException e) {
            super.setError();
        }
    }
}
