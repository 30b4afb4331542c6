/*
 * Finds or creates a bean under the tag's id in the chosen scope and also exposes it as a page
 * attribute. With no existing bean and a class or bean name given, it creates one through the
 * page's class loader, stores it in the scope, and evaluates the body once so the body can set up
 * the new bean. An existing bean makes the body be skipped. With neither a bean nor a name the tag
 * fails.
 */
package jrun.jsp.tags;

import java.beans.Beans;
import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import solberel.util.ReflectionMessageException;

public class UseBean
  extends TagSupport
{
  private int scope = PageContext.PAGE_SCOPE;
  private String name;

  public void setId (String id) {
    super.setId(id);
  }

  /**
   * Any other value, including "page", leaves the scope unchanged; it starts as page scope.
   */
  public void setScope (String s) {
    if ("session".equals(s))
      scope = PageContext.SESSION_SCOPE;
    else if ("request".equals(s))
      scope = PageContext.REQUEST_SCOPE;
    else if ("application".equals(s))
      scope = PageContext.APPLICATION_SCOPE;
  }

  /**
   * class and beanName share one field, so whichever setter runs last wins.
   */
  public void setClass (String clz) {
    this.name = clz;
  }

  public void setBeanName (String clz) {
    this.name = clz;
  }

  public void setType (String type) {
    // ignored
  }

  public int doStartTag() throws JspException {
    int evalBody = SKIP_BODY;
    Object o = pageContext.getAttribute(id, scope);

    if (o == null && name != null) {
      try {
	// Beans.instantiate may load a serialized instance of the name as well as construct the class.
	o = Beans.instantiate(pageContext.getPage().getClass().getClassLoader(), name);
        pageContext.setAttribute(id, o, scope);
	evalBody = EVAL_BODY_INCLUDE;
      } catch (ClassNotFoundException cnfe) {
	throw new JspException(cnfe);
      } catch (IOException ioe) {
	throw new JspException(ioe);
      }
    } else {
      if (o == null && name == null)
        throw new JspException(new TypeOnlyInstantiationException());
    }

    // o cannot be null here. Copying it into page scope lets the page find the bean under id
    // whatever scope holds it; for page scope this repeats the store.
    pageContext.setAttribute(id, o);
    return evalBody;
  }

  public class TypeOnlyInstantiationException
    extends InstantiationException
  {
    public String getMessage () {
      return ReflectionMessageException.getMessage(this);
    }
  }
}
