/*
 * Adapts the servlet lifecycle to JSP page hooks. init stores the config and then calls jspInit,
 * service casts to HTTP types and hands off to the subclass's _jspService, and destroy calls
 * jspDestroy. Both hooks default to doing nothing.
 */
package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public abstract class HttpJSPServlet implements HttpJspPage {

  private ServletConfig config;

  public void init(ServletConfig config) throws ServletException {
    // Stored before jspInit runs, so the hook can already read getServletConfig.
    this.config = config;
    jspInit();
  }

  public ServletConfig getServletConfig() { return config; }

  public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // A non-HTTP request or response fails here with ClassCastException.
    _jspService((HttpServletRequest)request, (HttpServletResponse)response);
  }

  public String getServletInfo() {
    return "The servlet '" + getClass().getName() + "' was created by JRun";
  }

  public void destroy() {
    jspDestroy();
  }

  public void jspInit() {}

  public void jspDestroy() {}

}
