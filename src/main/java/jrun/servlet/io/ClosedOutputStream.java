package jrun.servlet.io;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * An output stream, when the response has been closed and before
 * the buffer has been reset.
 */
public class ClosedOutputStream extends ServletOutputStream
{

    /**
     * Every operation throws, so any use after the response closes fails loudly instead of
     * silently dropping output.
     */
    public void write(int b) throws IOException 
    { 
        throw new ClosedIOException();
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        throw new ClosedIOException();
    }

    public void flush() throws IOException
    {
        throw new ClosedIOException();
    }

    public void close() throws IOException
    { 
        throw new ClosedIOException();
    }
}
