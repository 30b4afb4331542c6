/*
 * Redirects the servlet's translate step so that a requested page path goes to the engine's JST
 * translation.
 */
package jrun.jsp;

import java.io.IOException;

import javax.servlet.ServletException;

public final class JSTServlet extends JSPServlet
{

    public JSTServlet(){}

    protected void translate(String pagePath) throws IOException, ServletException
    {
        jspEngine.translateJST(pagePath);
    }
}
