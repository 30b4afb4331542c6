/*
 * Translation-time checks for the setProperty tag: param and value may not both be given, and
 * property "*" may not be combined with either of them. validate reports a violation by throwing
 * one of two inner exceptions whose messages come from ReflectionMessageException. isValid turns
 * that exception into false and any other outcome into true.
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

import solberel.util.ReflectionMessageException;

public class SetPropertyTEI
  extends TagExtraInfo
  implements ExceptionValidationTEI
{
  public boolean isValid (TagData td) {
    try {
      validate(td);
      return true;
    } catch (JspException e) {
      return false;
    }
  }

  public void validate (TagData td) throws JspException {
    if ((td.getAttribute("param") != null) && (td.getAttribute("value") != null))
      throw new SetPropertyParamAndValueException();

    if ("*".equals((String)td.getAttribute("property")) &&
        ((td.getAttribute("param") != null) ||
        (td.getAttribute("value") != null)))
      throw new SetPropertyPropertyAndParamOrValue();
  }

  public class SetPropertyParamAndValueException
    extends JspException
  {
    public String getMessage () {
      return ReflectionMessageException.getMessage(this);
    }
  }

  public class SetPropertyPropertyAndParamOrValue
    extends JspException
  {
    public String getMessage () {
      return ReflectionMessageException.getMessage(this);
    }
  }
}
