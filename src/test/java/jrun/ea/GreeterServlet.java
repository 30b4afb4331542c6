/*
 * Looks up the bean's home through the ejb-ref in the component environment, creates a bean and
 * prints the greeting for the name parameter.
 */
package jrun.ea;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Web module of the test enterprise application: calls the bean through its ejb-ref. */
public class GreeterServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            Object home = new InitialContext().lookup("java:comp/env/ejb/Greeter");
            // The home is narrowed before the cast because a remote lookup may return a stub.
            Greeter greeter = ((GreeterHome) PortableRemoteObject.narrow(home, GreeterHome.class)).create();
            // A missing name parameter passes null on to the bean.
            response.getWriter().print(greeter.greet(request.getParameter("name")));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
