package jrun.samples.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sample servlet of the default web application. It greets with its init parameter, shows when
 * SampleListener saw the application start, and counts the requests of the session. The
 * parameter invalidate ends the session, maxInactive sets its timeout in seconds, and fail
 * throws, which shows the error page of the exception.
 */
public class SampleServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // This is checked before anything is written, so the error page gets the response
        // untouched.
        if (req.getParameter("fail") != null)
            throw new ServletException("SampleServlet was asked to fail");
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println(getInitParameter("greeting"));
        out.println("started: " + getServletContext().getAttribute(SampleListener.STARTED));
        // A session is created if none exists, so the first request counts 1.
        HttpSession session = req.getSession();
        if (req.getParameter("invalidate") != null) {
            // The session may not be used after invalidate, so the method returns before touching
            // the counter.
            session.invalidate();
            out.println("session invalidated");
            return;
        }
        if (req.getParameter("maxInactive") != null)
            session.setMaxInactiveInterval(Integer.parseInt(req.getParameter("maxInactive")));
        Integer count = (Integer) session.getAttribute("count");
        count = new Integer(count == null ? 1 : count.intValue() + 1);
        session.setAttribute("count", count);
        out.println("session: " + session.getId());
        out.println("count: " + count);
        // encodeURL adds the session id when cookies cannot carry it.
        out.println("link: " + res.encodeURL(req.getRequestURI()));
    }
}
