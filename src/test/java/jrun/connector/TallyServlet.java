/*
 * Looks up the adapter's connection factory and the container's UserTransaction over JNDI, adds
 * the request's word through one connection while the transaction is open, ends the transaction as
 * the commit parameter asks, and answers with TallyAdapter.tally.
 */
package jrun.connector;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

/**
 * Adds a word through the adapter's connection factory inside a transaction, which it commits or
 * rolls back as asked, and prints the tally.
 */
public class TallyServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            InitialContext context = new InitialContext();
            TallyAdapter.Factory factory = (TallyAdapter.Factory) context.lookup("eis/tally");
            UserTransaction transaction = (UserTransaction) context.lookup("java:comp/UserTransaction");
            // The transaction is begun before the connection is taken, so the word is added while
            // the transaction is open.
            transaction.begin();
            TallyAdapter.Connection connection = factory.getConnection();
            connection.add(request.getParameter("word"));
            connection.close();
            // The match is exact and case-sensitive: "TRUE", any other value or a missing
            // parameter rolls back.
            if ("true".equals(request.getParameter("commit")))
                transaction.commit();
            else
                transaction.rollback();
            // The static tally is read only after commit or rollback has run.
            response.getWriter().print(TallyAdapter.tally);
        } catch (Exception e) {
            // Any failure, including a failed lookup or commit, becomes a ServletException.
            throw new ServletException(e);
        }
    }
}
