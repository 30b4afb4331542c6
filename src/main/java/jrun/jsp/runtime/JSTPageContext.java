/*
 * Page context for JSTTag pages. Before the base initialization it adopts the tag's writer, which
 * initWriter then keeps instead of creating a JRunJspWriter. On release it only strips writer
 * wrappers.
 */
package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

public class JSTPageContext extends JRunPageContext
{
    public JSTPageContext() { }


    public void initialize(Servlet servlet, 
                           ServletRequest request,
                           ServletResponse response, 
                           String errorPageURL,
                           boolean needsSession, 
                           int bufferSize, 
                           boolean autoFlush)
        throws IOException
    {
        // The servlet must be a JSTTag, or a ClassCastException is thrown; when the tag's writer
        // is null, jspWriter is left as it was.
        JspWriter tagJspWriter = ((JSTTag)servlet).getOut();
        if (tagJspWriter != null)
            jspWriter = tagJspWriter;
        super.initialize(servlet, request,response, errorPageURL, 
			 needsSession, bufferSize, autoFlush);
    }


    /**
     * Unlike the base class, body contents are not popped here.
     */
    protected void resetWriter()
    {
        // should be nothing lower than the tag's out
        while(jspWriter instanceof JspWriterWrapper)
            jspWriter = ((JspWriterWrapper)jspWriter).getWriter();
    }
}
