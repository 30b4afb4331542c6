package jrun.samples.web;

import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Sample context listener of the default web application: records in the context when the
 * application started.
 */
public class SampleListener implements ServletContextListener
{
    public static final String STARTED = "jrun.samples.web.started";

    public void contextInitialized(ServletContextEvent event)
    {
        // SampleServlet prints this value as "started".
        event.getServletContext().setAttribute(STARTED, new Date());
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        // Removed so the attribute does not outlive the application.
        event.getServletContext().removeAttribute(STARTED);
    }
}
