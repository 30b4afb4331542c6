/*
 * Presents a pool of instances of one servlet class as a single Servlet, held on a stack. The
 * constructor seeds the pool with the given servlet plus fresh instances, up to at least one
 * entry. init passes the configuration to every pooled instance. service pops an instance, or
 * creates and initialises a new one when the stack is empty, and pushes it back afterwards. The
 * pool therefore grows to the highest number of concurrent calls. destroy empties the stack and
 * destroys each instance.
 */
package jrun.servlet;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class JRunServletPool extends Stack implements Servlet
{
    private ServletConfig config;
    private Servlet servlet;
    private int initialSize;
    private Class servletClass;

    public JRunServletPool(int size, Servlet servlet, Class servletClass)
        throws InstantiationException, IllegalAccessException
    {
        this.servlet = servlet;
        this.servletClass = servletClass;
        // set initial pool size
        if (size < 1) {
            size = 1;
        }
	Servlet s = servlet;
        while (size() < size) {
            push(s);
	    s = (Servlet) servletClass.newInstance();
        }
    }

    public Servlet getServlet()
    {
        return servlet;
    }

    public void init(ServletConfig config)
        throws ServletException
    {
        this.config = config;
        // Reads the Vector's backing array directly, initialising every instance present when init
        // is called.
        for (int i = 0; i < elementCount; i++) {
            ((Servlet) elementData[i]).init(config);
        }
    }

    public ServletConfig getServletConfig()
    {
        return config;
    }

    public String getServletInfo()
    {
        return servlet.getServletInfo();
    }

    public void destroy()
    {
        while (!isEmpty()) {
            Servlet s = (Servlet)pop();
            if (s != servlet) {
                s.destroy();
            }
        }
        // The given servlet is also in the stack, so it is destroyed once, here.
        servlet.destroy();
    }

    public void service(ServletRequest request, ServletResponse response)
        throws IOException, ServletException
    {
        Servlet s;
        try {
            s = (Servlet)pop();
        }
        catch (EmptyStackException ese) {
            try {
                s = (Servlet)servletClass.newInstance();
            }
            catch (Exception ex) {
                throw new ServletException(ex);
            }
	    s.init(config);
        }

        try {
            s.service(request, response);
        }
        finally {
            // The instance returns to the pool even if its service call threw.
            push(s);
        }
    }

    public String toString()
    {
        return "[JRunServletPool] " + servlet;
    }
}
