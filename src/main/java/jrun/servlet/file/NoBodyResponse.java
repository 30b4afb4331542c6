package jrun.servlet.file;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response of a HEAD request: the headers, Content-Length included, go out as for GET, and
 * the body written to it is dropped.
 */
public class NoBodyResponse extends HttpServletResponseWrapper
{
    /**
     * One discarding stream serves both getOutputStream and the writer; Content-Length and other
     * headers still go through the wrapped response.
     */
    private final ServletOutputStream out = new ServletOutputStream() {
        public void write(int b) {}
        public void write(byte[] b, int off, int len) {}
    };
    private PrintWriter writer;

    public NoBodyResponse(HttpServletResponse response)
    {
        super(response);
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
        return out;
    }

    public PrintWriter getWriter() throws IOException
    {
        // Cached, so every call returns one writer; its encoding never matters since no byte is
        // kept.
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(out, "ISO-8859-1"));
        return writer;
    }
}
