package jrun.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jrun.jsp.runtime.JRunJspPage;
import jrun.servlet.JRunServletPool;

/**
 * Pool of instances of a page that implements SingleThreadModel. Every pooled page gets the JSP
 * hook __init before the standard init.
 */
class SingleThreadModelServletPool extends JRunServletPool {

  SingleThreadModelServletPool(int size, Servlet servlet, Class pageClass)
    throws InstantiationException, IllegalAccessException
  {
    super(size, servlet, pageClass);
  }

  public void init(ServletConfig config) throws ServletException {
    // Every pooled instance must be a JRunJspPage, or this throws ClassCastException.
    for (int i = 0; i < elementCount; i++)
      ((JRunJspPage) elementData[i]).__init(config);
    // The standard init runs only after every instance has had __init.
    super.init(config);
  }
}
