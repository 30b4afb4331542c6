/*
 * Answers a GET by looking up a local home named by the ref parameter, or local/Hello when it is
 * absent, creating a bean and printing hello(name) to the response.
 */
package jrun.ejb.web;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.ejb.beans.HelloLocalHome;

/** Test servlet: calls the stateless session bean through its local home, or the ref named by "ref". */
public class HelloServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            String ref = request.getParameter("ref");
            HelloLocalHome home = (HelloLocalHome) new InitialContext().lookup(ref != null ? ref : "local/Hello");
            response.getWriter().print(home.create().hello(request.getParameter("name")));
        } catch (Exception e) {
            // Naming, cast and create failures all reach the caller wrapped in ServletException; a
            // ref naming a home of another type fails at the cast.
            throw new ServletException(e);
        }
    }
}
