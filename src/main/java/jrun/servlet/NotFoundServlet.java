package jrun.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import solberel.logger.Logger;
import solberel.util.RB;

/**
 * 404 error generator. Sends a 404 error with a localized message naming
 * either the servlet or the servlet path which was not found.
 */
public class NotFoundServlet extends HttpServlet
{
    /**
     * Stays null unless init(String, Logger) is called; null makes service report the servlet path
     * instead of a servlet name.
     */
    private String servletName;

    /**
     * Initialize the servlet with the name of the servlet that was not found
     * @param pathName The name of the servlet that was not found
     * @param log The logger to use to log messages
     */
    public void init ( final String pathName, final Logger log )
    {
        // The logger argument is not kept.
        servletName = pathName;

    }

    public void service( final HttpServletRequest req,
                         final HttpServletResponse res)
        throws IOException
    {
        String msg;

        // A named servlet takes precedence over the request's servlet path in the message.
        if ( servletName != null )
        {
            msg = RB.getString ( this, "JRunRequestDispatcher.NoServlet",
                                 servletName );
        }
        else
        {
            String path = req.getServletPath();
            msg = RB.getString ( this,
                                 "WebApplicationService.NoRequestDispatcher",
                                 path );
        }
        // A 404 is sent for every request regardless of method.
        res.sendError( HttpServletResponse.SC_NOT_FOUND,  msg );
    }
}
