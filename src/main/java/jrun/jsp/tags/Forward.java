/*
 * Forwards the request to the page URI and skips the rest of the calling page.
 */
package jrun.jsp.tags;

import java.io.IOException;

import javax.servlet.ServletException;

public class Forward extends RequestDispatchTag {
  public int doit () throws ServletException, IOException {
    pageContext.forward(uri);
    return SKIP_PAGE;
  }
}
