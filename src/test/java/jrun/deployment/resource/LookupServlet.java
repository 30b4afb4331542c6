/*
 * Looks up the JNDI name given in the request and prints what it finds; for a data source it opens
 * a connection and prints the database product name instead of the object.
 */
package jrun.deployment.resource;

import java.io.IOException;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/** Prints what a JNDI name of the server is bound to; a data source is tried first. */
public class LookupServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            Object bound = new InitialContext().lookup(request.getParameter("name"));
            // A data source is turned into its database product name, which is a stable string to
            // compare.
            if (bound instanceof DataSource) {
                Connection connection = ((DataSource) bound).getConnection();
                bound = connection.getMetaData().getDatabaseProductName();
                // The connection is closed on success only; an exception here skips the close.
                connection.close();
            }
            // Anything else is printed by its toString.
            response.getWriter().print(bound);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
