package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every request, whatever its method, with 403: paths under WEB-INF and META-INF, and
 * file serving when it is turned off.
 */
public class ForbiddenServlet extends HttpServlet
{
    /**
     * Overriding service rather than doGet covers every method, so HEAD, POST, OPTIONS and the
     * rest also get 403.
     */
    protected void service ( final HttpServletRequest req,
                             final HttpServletResponse res )
        throws ServletException, IOException
    {
        res.sendError ( HttpServletResponse.SC_FORBIDDEN );
    }
}
