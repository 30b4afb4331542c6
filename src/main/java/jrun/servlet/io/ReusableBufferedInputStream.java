package jrun.servlet.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

import solberel.util.Trace;

/**
 * Reusable input stream with a buffer. System properties are not read or accessed.
 */
public final class ReusableBufferedInputStream extends BufferedInputStream 
{
    public ReusableBufferedInputStream(InputStream in) 
    {
        super(in);
    }

    public void setInputStream(InputStream in) 
    {
        this.in = in;
        resetBuffer();
    }

    public void resetBuffer() 
    {
    	count = 0;
    	marklimit = 0;
    	markpos = -1;
    	pos = 0; 
        // Buffers grown past 10240 bytes by large reads shrink back on reset, so a reused stream
        // does not keep them.
        if (buf.length > 10240) {
            if (Trace.servlet) {   
                Trace.trace("Resetting the inputstream buffer size from " + buf.length + " to 10240 bytes");
            }
            this.buf = new byte[10240]; // Reclaim the memory of an oversized buffer.
        }
    }
}
