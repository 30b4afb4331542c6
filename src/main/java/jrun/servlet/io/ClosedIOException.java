package jrun.servlet.io;

import java.io.IOException;

import solberel.util.RB;

/**
 * An exception thrown when the writer has been closed and the buffer
 * is not yet reset.
 */
public class ClosedIOException extends IOException
{
    /**
     * The message is looked up once, when the class loads, and shared by every instance.
     */
    private static final String message = 
           RB.getString(ClosedIOException.class, "JRunOutputStream.ResponseClosed");

    public ClosedIOException()
    {
        super(message);
    }
}
