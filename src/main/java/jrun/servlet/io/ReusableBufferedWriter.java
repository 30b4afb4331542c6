/*
 * Buffers characters in a fixed array in front of a Writer that setOut can swap, and swapping also
 * empties the buffer. close does nothing, so one instance can serve many responses. A write too
 * large for the buffer first spills any buffered text and then goes straight to out, which keeps
 * output in order.
 */
package jrun.servlet.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Reusable writer with a buffer. System properties are not read or accessed.
 */
public final class ReusableBufferedWriter extends java.io.Writer 
{
    private Writer out;
    private char[] buf;
    private int count;

    public ReusableBufferedWriter(int size) 
    {
        buf = new char[size];
    }

    public int getRemaining()
    {
        return (buf.length - count);
    }

    public void setOut(Writer out) 
    {
        this.out = out;
        // Resetting the count discards buffered characters without writing them.
        count = 0;
    }

    public Writer getOut()
    {
        return out;
    }

    private void spill() throws IOException 
    {
        // out must already be set, or this throws NullPointerException.
        out.write(buf, 0, count);
        count = 0;
    }

    public void flush() throws IOException 
    {
        if (count > 0) 
            spill();
        out.flush();
    }

    public void close() throws IOException 
    {
        // We want be able to reuse this writer.
        // Hence, we will disable the close method
        // Also, to clean the internal buffer, one must 
        // call setOut().
    }

    // ===== Writer Methods =========================================================================

    public void write(int c) throws IOException 
    {
        if (count >= buf.length)
            spill();
        buf[count++] = (char)c;
    }

    public void newLine() throws IOException
    {
        int newcount = count + 2;
        // With an 8192-character buffer and a count of 8191, newcount is 8193, so the buffer
        // spills and CR and LF land at 0 and 1, leaving a count of 2.
        if (newcount > buf.length) {
            spill();
            newcount = 2;
        }
        buf[newcount - 2] = '\r';
        buf[newcount - 1] = '\n';
        count = newcount;
    }

    public void write(char[] c, int off, int len) throws IOException 
    {
        int newcount = count + len;
        // The test uses >=, so a write that would exactly fill the buffer spills first. With a
        // count of 8000 and len 192, the buffer spills and the 192 characters are copied to
        // position 0.
        if (count > 0 && newcount >= buf.length) {
            spill();
            newcount = len;
        }

        // A chunk at least as long as the whole buffer bypasses it; the spill above has already
        // emptied any earlier text.
        if (len >= buf.length) 
            out.write(c, off, len);
        else {
            System.arraycopy(c, off, buf, count, len);
            count = newcount;
        }
    }

    public void write(String str, int off, int len) throws IOException 
    {
        int newcount = count + len;
        // Follows the same spill and bypass rules as the char array write.
        if (count > 0 && newcount >= buf.length) {
            spill();
            newcount = len;
        }

        if (len >= buf.length) 
            out.write(str, off, len);
        else {
            str.getChars(off, off+len, buf, count);
            count = newcount;
        }
    }
}
