package jrun.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response handed to the target of a forward; closing it flushes what the target wrote.
 */
public class ForwardedResponseWrapper extends HttpServletResponseWrapper
{
    public ForwardedResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }

    /**
     * Only flushes: the wrapped response is not closed, though flushing commits it.
     */
    public void close() throws IOException
    {
        flushBuffer();
    }
}
