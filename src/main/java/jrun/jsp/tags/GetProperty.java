/*
 * Tag that prints one bean property. It finds the named attribute in any scope, calls the public
 * no-argument getter whose name is "get" plus the capitalized property, and writes the result to
 * the page output. The getter Method is kept across uses of the tag instance and looked up again
 * when it stops matching. Lookup failures are inner exceptions that carry the bean and property
 * names and the JSP line.
 */
package jrun.jsp.tags;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jrun.jsp.compiler.Utils;

public class GetProperty extends TagSupport {
  private String     property;
  private String     name;

  private Object     object;
  private Method     method;

  public void setName (String name) {
    this.name = name;
  }

  public void setProperty (String property) {
    this.property = property;
  }

  public int doStartTag () throws JspException {
    init();

    try {
      // A null array means no arguments; a null result is printed as the text "null".
      pageContext.getOut().print(method.invoke(object, null));
    } catch (IOException ioe) {
      throw new JspException(ioe);
    } catch (InvocationTargetException ite) {
      throw new JspException(ite);
    } catch (IllegalAccessException iae) {
      throw new JspException(iae);
    }

    return EVAL_BODY_INCLUDE;
  }

  private void init () throws JspException {
    // Looked up again on every use, so the object may change between requests.
    object = pageContext.findAttribute(name);

    if (object == null)
      throw new ObjectNotFoundException(name);

    // The getter is cached and found again when the property or the object's class no longer
    // matches it.
    String getter = "get" + Utils.capitalize(property);
    if (method == null || !method.getName().equals(getter)
        || !method.getDeclaringClass().isInstance(object)) {
      try {
	// getMethod finds only public methods, inherited ones included.
	method = object.getClass().getMethod(getter, null);
      } catch (NoSuchMethodException nsme) {
	throw new NoSuchPropertyException(name, property);
      }
    }
  }

  /**
   * Clearing the cached getter forces a fresh lookup on the next use.
   */
  public void release () {
    method = null;
    object = null;
  }

  /**
   * Inner class, so its constructor can pass the enclosing tag's pageContext to
   * LineNumberException for the JSP line.
   */
  public class NoSuchPropertyException extends LineNumberException {
    public final String bean;
    public final String property;

    public NoSuchPropertyException (String bean, String property) {
      super(pageContext);
      this.bean = bean;
      this.property = property;
    }
  }

  public class ObjectNotFoundException extends LineNumberException {
    public final String bean;

    public ObjectNotFoundException (String bean) {
      super(pageContext);
      this.bean = bean;
    }
  }
}
