package jrun.jsp.tags;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base for tags that dispatch to uri at the end tag, after nested params have extended the query
 * string.
 */
public abstract class RequestDispatchTag extends TagSupport implements ParamParent {
  protected String uri;

  public void setPage (String uri) {
    this.uri = uri;
  }

  /**
   * Requires setPage to have been called first, or uri is null and indexOf throws.
   */
  public void addParameter (String name, Object value) {
    char sep = '&';

    if (uri.indexOf('?') == -1)
      sep = '?';

    uri = uri + sep + name + '=' + String.valueOf(value);
  }

  public int doStartTag () throws JspException {
    return EVAL_BODY_INCLUDE;
  }

  public abstract int doit () throws ServletException, IOException, JspException;

  /**
   * Wraps servlet and IO failures from doit as JspException.
   */
  public int doEndTag () throws JspException {
    try {
      return doit();
    } catch (ServletException ioe) {
      throw new JspException(ioe);
    } catch (IOException ioe) {
      throw new JspException(ioe);
    }
  }
}
