/*
 * Gives a kernel ServiceAdapter the javax.servlet.Servlet contract: init keeps the ServletConfig
 * for getServletConfig, destroy does nothing, and getServletInfo returns an empty string.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

public abstract class ServletServiceAdapter extends ServiceAdapter implements Servlet
{
   protected ServletConfig servletConfig;

   public void init(ServletConfig servletConfig) throws ServletException
   {
      this.servletConfig = servletConfig;
   }

   public void destroy()
   {
   }

   public ServletConfig getServletConfig()
   {
      return servletConfig;
   }

   public void service(ServletRequest request,
                       ServletResponse response)
   throws IOException, ServletException
   {
      // The message comes from the RB key with the method name as its argument, so any request
      // fails unless a subclass overrides service.
      throw new ServletException(RB.getString(this,
         "ServletServiceAdapter.NotImplemented", "service"));
   }

   public String getServletInfo()
   {
      return "";
   }
}
