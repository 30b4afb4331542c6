/*
 * Buffers proxy-protocol output and adds helpers that write big-endian ints, length-prefixed
 * strings and one byte per character of text straight into the inherited buffer. spill flushes
 * ahead of each fixed-size record so that the record's bytes stay together in one buffer. The
 * target stream can be swapped at any time with setOutputStream.
 */
package jrun.servlet.jrpp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 
 * Class which provides buffering output to a stream.
 * Written for performance on a PrintWriter out of the proxy.
 */
final class JrppBufferedOutputStream
    extends BufferedOutputStream
{
    /** 
     * Constructor
     */
    public JrppBufferedOutputStream(OutputStream out, int size) {
        super(out, size);
    }

    void setOutputStream(OutputStream out)
    {
        this.out = out;
    }

    /** 
     * Prints a string
     */
    public void print(String s) throws IOException {
        int len = s.length();
        int off = 0;
        // Example: with a buffer of 8, count 6 and a 10-character string, 2 chars fill the buffer
        // and 8 bytes go out. The other 8 chars are then copied and count ends at 8, leaving a
        // full buffer for the next write to flush.
        int capacity = buf.length - count;

        while (len - off > capacity) {
            // The deprecated String.getBytes form keeps only the low eight bits of each char.
            s.getBytes(off,off+capacity, buf, count);
            off += capacity;
            out.write(buf, 0, buf.length);
            count = 0;
            capacity = buf.length;
        }
        
        if (off < len) {
            s.getBytes(off,len, buf, count);
            count += len-off;
        }
    }

    public final void println(String s) throws IOException {
        print(s);
        write('\r');
        write('\n');
    }

    public void resetBuffer()
    {
        count = 0;
    }

    public void setBufferSize(int size)
    {
	// Resizing only works on an empty buffer; a smaller size keeps the current array.
	if (count > 0)
	    throw new IllegalStateException();
        if (size > buf.length)
        {
            // Allocate new bigger buffer
            buf = new byte[size];
        }
    }


    int
    size()
    {
        return count;
    }

    public int getBufferSize()
    {
        return buf.length;
    }

    void
    spill(int n)
        throws IOException
    {
	int curlen = count;
	// When n more bytes would not fit, the buffered bytes are written out, but the target stream
	// itself is not flushed.
	if ((curlen + n) > buf.length)
	{
	    // Flush
	    count = 0;
	    out.write(buf, 0, curlen); 
	}
    }


    void
    writeInt(int value)
        throws IOException
    {
        spill(4);		// must be atomic
	int i = count;
        buf[i++] = (byte) ((value >>> 24));
        buf[i++] = (byte) ((value >>> 16) & 0xFF);
        buf[i++] = (byte) ((value >>>  8) & 0xFF);
        buf[i++] = (byte) ((value       ) & 0xFF);
	count = i;
    }


    void
    writeInt(int value1, int value2)
        throws IOException
    {
        spill(8);		// must be atomic
	int i = count;
        buf[i++] = (byte) ((value1 >>> 24));
        buf[i++] = (byte) ((value1 >>> 16) & 0xFF);
        buf[i++] = (byte) ((value1 >>>  8) & 0xFF);
        buf[i++] = (byte) ((value1       ) & 0xFF);

        buf[i++] = (byte) ((value2 >>> 24));
        buf[i++] = (byte) ((value2 >>> 16) & 0xFF);
        buf[i++] = (byte) ((value2 >>>  8) & 0xFF);
        buf[i++] = (byte) ((value2       ) & 0xFF);
	count = i;
    }


    void
    writeString(String s)
	throws IOException
    {
        int len = s.length();
        // The prefix counts chars, which matches the one byte per char that print writes.
        spill(4 + len);	// must be atomic
        int i = count;
        buf[i++] = (byte) (len >>> 24);
        buf[i++] = (byte) (len >>> 16);
        buf[i++] = (byte) (len >>>  8);
        buf[i++] = (byte) (len);
        count = i;
        print(s);
    }
}
