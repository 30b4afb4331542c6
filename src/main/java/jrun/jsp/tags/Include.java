/*
 * Includes another resource's output into the current page after the tag's body and then lets the
 * page continue.
 */
package jrun.jsp.tags;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;

public class Include extends RequestDispatchTag {
  private boolean flush;

  public void setFlush (boolean flush) {
    this.flush = flush;
  }

  public int doStartTag () {
    return EVAL_BODY_INCLUDE;
  }

  public int doit () throws JspException, ServletException, IOException {
    // Flushing first sends what the page has buffered so far, before the included output.
    if (flush)
      pageContext.getOut().flush();

    pageContext.include(uri);

    return EVAL_PAGE;
  }
}
