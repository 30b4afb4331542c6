/*
 * Body tag that buffers its body and hands the text to the nearest enclosing Plugin tag as
 * fallback content; with no Plugin ancestor it throws a JspException whose message comes from a
 * resource bundle.
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import solberel.util.RB;

public class Fallback extends BodyTagSupport {
  public int doStartTag()
    throws JspException
  {
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody()
    throws JspException
  {
    Tag t = findAncestorWithClass(this, Plugin.class);
    
    if (t == null)
      throw new JspException(RB.getString(Fallback.class, "Fallback.NoPluginParent"));
    else
      ((Plugin)t).setFallback(getBodyContent().getString());

    return SKIP_BODY;
  }
}
