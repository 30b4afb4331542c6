/*
 * Wraps the response given to an included resource. While active, its getWriter writes into the
 * including page's JspWriter and getOutputStream is refused. After deactivate, writer and stream
 * requests pass through to the underlying response.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

import jrun.servlet.JRunResponse;

public final class JSPIncludeResponse extends HttpServletResponseWrapper
{   

    private PrintWriter writer;
    private JspWriter jspWriter;
    /**
     * Starts true and becomes false only through deactivate, which JRunPageContext calls before a
     * forward.
     */
    private boolean active;

    private JRunResponse jrunResponse;

    JSPIncludeResponse(HttpServletResponse response, JspWriter jspWriter)
    {
        super(response);
        if(response instanceof JRunResponse)
            jrunResponse = (JRunResponse) response;
        this.jspWriter = jspWriter;
	this.active = true;
    }

    public void deactivate() {
        this.active = false;
    }

    // ----------------- overriding to JSP-specific peculiarities -------------

    public PrintWriter getWriter() throws IOException 
    {
	if(!active) {
            // When inactive, a JRunResponse is asked for getPrintWriter in preference to the
            // wrapper's getWriter.
            if(jrunResponse != null)
                return jrunResponse.getPrintWriter();
            else
                return super.getWriter();
        }
        // One PrintWriter is created on first call and reused; its close does nothing, so an
        // included resource that closes its writer leaves the page's JspWriter open.
        if (writer == null)
            writer = new PrintWriter(jspWriter) {
                         public void close() {}
                     };
        return writer;
    }

    public ServletOutputStream getOutputStream() throws IOException 
    { 
	// While active, asking for a stream throws IllegalStateException; output must go through the
	// writer.
	if(active)
	    throw new IllegalStateException();
        return super.getOutputStream();
    }

    public void resetBuffer()
    {
        super.resetBuffer();
        // if resetBuffer is called from within the included page, it could
        // wipe out the entire including page's buffer as well!?
        try { jspWriter.clearBuffer(); } 
        catch (IOException ioex) {}
    }
}
