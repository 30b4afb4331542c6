/*
 * Hands out page contexts from a pool kept on each page instance. getPageContext creates the pool
 * on a page's first request, pops a context and initializes it for the request. releasePageContext
 * releases a context and pushes it back onto its page's pool. Pages that are tags get
 * JSTPageContext instances, and other servlets get JRunPageContext.
 */
package jrun.jsp.runtime;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import solberel.util.Pool;

public class JRunJspFactory extends JspFactory {

  public static final String JSP_VERSION = "1.2";

  JspEngineInfo engineInfo = new JspEngineInfo() {
    public String getSpecificationVersion() { return JSP_VERSION; }
  };

  public JspEngineInfo getEngineInfo() { return engineInfo; }

  public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
    String errorPageURL, boolean needsSession, int buffer, boolean autoflush)
  {
    PageContext pageCon = null;
    try {
      // The servlet must implement JRunJspPage; any other servlet fails with ClassCastException.
      JRunJspPage page = (JRunJspPage)servlet;
      Stack pageContextPool = page.__getPageContextPool();
      if (pageContextPool == null) {
        // Created once and stored on the page, so later requests for that page reuse the same
        // pool.
        page.__setPageContextPool(pageContextPool = createPool(servlet));
      }

      // if a JSTPageContext pull an instance from the pool else if a JSPPageContext return an instance
      // from the pool
      pageCon = (PageContext)pageContextPool.pop();
      // An IOException from initialize is printed and rethrown as an unchecked RuntimeException.
      pageCon.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoflush);
      return pageCon;
    } catch (IOException ioe) {
      // TODO: LOGGING instead of printStackTrace
      // TODO: what to do in case of exception
      ioe.printStackTrace();
      throw new RuntimeException("IOException in getPageContext: " + ioe);
    }
  }

  public void releasePageContext(PageContext pc) {
    // Looks up the pool through the page the context served, so each context goes back to the pool
    // it came from.
    Stack pageContextPool = ((JRunJspPage)pc.getPage()).__getPageContextPool();
    pc.release();
    pageContextPool.push(pc);
  }

  private Stack createPool(final Object page) {
    // Tag is tested first, so an object that is both a Tag and a Servlet gets JSTPageContext;
    // anything else is rejected.
    if (page instanceof Tag) {
      return new Pool() { public Object create() { return new JSTPageContext(); } };
    }
    else if (page instanceof Servlet) {
      return new Pool() { public Object create() { return new JRunPageContext(); } };
    }
    throw new IllegalArgumentException();
  }

}
