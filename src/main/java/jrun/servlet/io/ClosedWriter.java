package jrun.servlet.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that is always closed. Used to detect writing after close.
 */
public final class ClosedWriter extends Writer
{ 
    /**
     * Even close throws, so a second close of the response is detected too.
     */
    public void close() throws IOException 
    {
        throw new ClosedIOException(); 
    }
  
    public void flush() throws IOException 
    {
        throw new ClosedIOException();
    }
  
    public void write(char cbuf[], int off, int len) throws IOException 
    {
        throw new ClosedIOException();
    }
}
