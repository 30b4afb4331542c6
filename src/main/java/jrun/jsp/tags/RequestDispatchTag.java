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

    uri = uri + sep + encode(name) + '=' + encode(String.valueOf(value));
  }

  /**
   * Escapes the characters that split or decode a query string; the dispatcher turns each %xx
   * back into one character and takes the others as they are.
   */
  static String encode (String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ("%&=+ ".indexOf(c) != -1)
        sb.append('%').append(Integer.toHexString(c));
      else
        sb.append(c);
    }
    return sb.toString();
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
