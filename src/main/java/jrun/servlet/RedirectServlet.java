package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import solberel.util.Utils;

/**
 * Redirects a request to the context root. Any query string for the request
 * is appended to the context root with a question mark before redirecting,
 * so that the destination can access the original query string.
 */
public class RedirectServlet extends HttpServlet
{
    /**
     * Example: context path "/app" with query "a=1" redirects to "/app/?a=1"; with no query, to
     * "/app/". The root context "" gives "/?a=1" or "/".
     */
    protected void service ( final HttpServletRequest req,
                             final HttpServletResponse res )
        throws ServletException, IOException
    {
        String query = req.getQueryString();
        String path  = req.getContextPath();
        String redir;

        if ( query != null )
        {
            // Sized for path, the two characters "/?" and the query, so the buffer need not grow.
            StringBuffer buf = new StringBuffer ( path.length() + 2 +
                                                  query.length() );
            buf.append(path).append("/?").append(query);
            redir = buf.toString();
        }
        else
        {
            redir = path.concat("/");
        }

        // The relative path is turned into a full URL before sendRedirect.
        res.sendRedirect ( Utils.calculateFullURL ( redir, req ) );
    }
}
