/*
 * Extra contract a generated page offers the runtime: its path, a get/set pair for the
 * page-context pool the factory stores on it, and an init entry point that takes the config.
 */
package jrun.jsp.runtime;

import java.util.Stack;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.jsp.HttpJspPage;

public interface JRunJspPage extends HttpJspPage {

  public String __getPagePath();

  public Stack __getPageContextPool();
  public void __setPageContextPool(Stack pool);

  public void __init(ServletConfig config) throws ServletException;

}
