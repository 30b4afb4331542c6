/*
 * A servlet that answers every request with an internal server error (500), sending the string
 * RB.getString returns for the key ServletEngineService.NoWebApp. That string is looked up once,
 * when the class loads.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import solberel.util.RB;

public class NoWebappServlet extends HttpServlet
{
    private static final String MESSAGE =
        RB.getString ( NoWebappServlet.class, "ServletEngineService.NoWebApp" );

    protected void service ( final HttpServletRequest req,
                             final HttpServletResponse res )
        throws ServletException, IOException
    {
        res.sendError ( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MESSAGE );
    }
}
