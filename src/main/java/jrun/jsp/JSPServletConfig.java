/*
 * Supplies a fixed ServletConfig, naming the servlet, its context and its parameters, to JSP page
 * servlets created by the engine.
 */
package jrun.jsp;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JSPServletConfig implements ServletConfig {
  private Hashtable initParams;
  private ServletContext application;
  private String name;

  public JSPServletConfig(String servlet,
			  ServletContext app,
			  Hashtable initParams) {
    this.name = servlet;
    this.application = app;
    // A null table becomes empty, so getInitParameter returns null and getInitParameterNames
    // yields no names.
    if (initParams == null) initParams = new Hashtable();
    this.initParams = initParams;
  }

  public String getInitParameter(String name) {
    return (String) initParams.get(name);
  }

  public String getServletName() {
    return name;
  }

  public ServletContext getServletContext() {
    return application;
  }

  public Enumeration getInitParameterNames() {
    return initParams.keys();
  }

}
