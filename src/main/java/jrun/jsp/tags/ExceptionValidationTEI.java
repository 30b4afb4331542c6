/*
 * Lets tag validation report a failure by throwing a JspException instead of returning a boolean.
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagData;

public interface ExceptionValidationTEI {
  public void validate (TagData td) throws JspException;
}
