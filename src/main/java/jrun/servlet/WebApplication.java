package jrun.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jrun.servlet.session.Session;

import solberel.logger.Logger;
import solberel.resource.Resource;

/**
 * Per-application view used by the servlet engine. It also carries the management attributes of
 * WebApplicationServiceMBean.
 */
public interface WebApplication extends WebApplicationServiceMBean
{
   /** returns a dispatcher for the given servlet path */
   JRunRequestDispatcher getDispatcher(String dispPath, String servletPath);

   /**
    * The servlet mappings of this application. Their order, if any, comes from the implementation.
    */
   Set getServletMappings();

   /** returns a resource from this web app */
   public Resource getResource(String path);

   /** returns a resource as a stream */
   public InputStream getResourceAsStream(String path) throws IOException;

   /**
    * Returns a RequestDispatcher for this web app and the specified URL
    */
   public RequestDispatcher getRequestDispatcher(String url);

   /**
    * Returns a filtered RequestDispatcher for this web app and the specified URL
    */
   public RequestDispatcher getFilteredDispatcher(String url);

   /**
    * Returns a RequestDispatcher for this web app and the named servlet
    */
   public RequestDispatcher getNamedDispatcher(String name);

   /** returns this web app's logger */
   public Logger getLogger();

   /** loads a class */
   public Class loadClass(String className);

   /**
    * This gives the standard javax.servlet view of the application.
    */
   public ServletContext getServletContext();

   /** returns the fully initialized servlet object associated with this name and classname */
   Servlet loadServlet(String name, String className) throws IOException, ServletException;

   public ServletEngine getServer();

   public String getMimeType(String path);

   public Session getSessionService();

   /**
    * The four listener getters return Vectors, one for each listener kind accepted by addListener.
    */
   public Vector getServletContextListeners();

   public Vector getServletContextAttributeListeners();

   public Vector getHttpSessionListeners();

   public Vector getHttpSessionAttributeListeners();

   public FilterManager getFilterManager();

   /** Add the specified listener, where the classname represents any of these listener types:
    * <UL>
    * <LI>javax.servlet.ServletContextListener </LI>
    * <LI>javax.servlet.ServletContextAttributeListener </LI>
    * <LI>javax.servlet.http.HttpSessionListener </LI>
    * <LI>javax.servlet.http.HttpSessionAttributeListener </LI>
    * </UL>
    */
   public void addListener(String listenerClassName);

   /**
    * This takes a listener instance directly, as opposed to the class-name variant above.
    */
   public void addListener(Object listener);

   /**
    * returns the web app classloader
    */
   public ClassLoader getWebappClassLoader();
}
