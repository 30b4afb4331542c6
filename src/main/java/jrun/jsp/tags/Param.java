/*
 * doStartTag finds the nearest enclosing ParamParent and passes it the name and value set on this
 * tag; the body is never evaluated.
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import solberel.util.RB;

/**
 * jsp:param: hands a name and value to the enclosing include, forward or plugin.
 */
public class Param extends TagSupport {
  private String name;
  private Object value;

  public void setName (String name) {
    this.name = name;
  }

  public void setValue (Object value) {
    this.value = value;
  }

  public int doStartTag () throws JspException {
    ParamParent parent = (ParamParent) findAncestorWithClass(this, ParamParent.class);
    // Without such an ancestor, a JspException is thrown whose message comes from RB under
    // Param.NoParamParent, with the name.
    if (parent == null)
      throw new JspException(RB.getString(Param.class, "Param.NoParamParent", name));
    parent.addParameter(name, value);
    return SKIP_BODY;
  }
}
