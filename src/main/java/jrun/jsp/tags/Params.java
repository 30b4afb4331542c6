/*
 * Container tag whose only effect is to render its body into the page.
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class Params
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    return EVAL_BODY_INCLUDE;
  }
}
