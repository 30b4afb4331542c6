/*
 * Writes values onto a bean found by attribute name in any scope. doStartTag picks one source:
 * with property "*", each request parameter whose name is a writable bean property; with param,
 * that request parameter; with a value attribute, that value; otherwise the request parameter
 * named like the property. String input is converted to the property's type through the compiler
 * Utils helpers. Every write ends in setProperty, which checks the type and invokes the setter by
 * reflection. Failures become JspException or inner exceptions that record the bean, property and
 * JSP line.
 */
package jrun.jsp.tags;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jrun.jsp.compiler.Utils;

public class SetProperty extends TagSupport {
  private String name;

  private String property;
  private String param;
  private Object value;
  private Object bean;

  /**
   * Tells an explicitly set value, even null, apart from no value attribute at all.
   */
  private boolean valueSet;

  public void setName (String name) {
    this.name = name;
  }

  public void setValue (Object value) {
    valueSet = true;
    this.value = value;
  }

  /**
   * The primitive overloads box their argument; setProperty lets a boxed value through when
   * Utils.primitiveEquals matches it with the property type.
   */
  public void setValue (int value) {
    valueSet = true;
    this.value = new Integer(value);
  }

  public void setValue (boolean value) {
    valueSet = true;
    this.value = new Boolean(value);
  }

  public void setValue (char value) {
    valueSet = true;
    this.value = new Character(value);
  }

  public void setValue (short value) {
    valueSet = true;
    this.value = new Short(value);
  }

  public void setValue (long value) {
    valueSet = true;
    this.value = new Long(value);
  }

  public void setValue (float value) {
    valueSet = true;
    this.value = new Float(value);
  }

  public void setValue (double value) {
    valueSet = true;
    this.value = new Double(value);
  }

  public void setValue (byte value) {
    valueSet = true;
    this.value = new Byte(value);
  }

  public void setProperty (String property) {
    this.property = property;
  }

  public void setParam (String param) {
    this.param = param;
  }

  public int doStartTag() throws JspException {
    // findAttribute searches page, request, session and application scope in that order.
    bean = pageContext.findAttribute(name);

    if (bean == null)
      throw new NoSuchBeanException();

    // "*" is tested first, so it wins over param or value; SetPropertyTEI rejects those
    // combinations at translation time.
    if ("*".equals(property)) {
      setBeanPropertiesFromParameters();
    } else if (param != null) {
      setBeanPropertyFromParameter(property, param);
    } else if (valueSet) {
      // Only a String value goes through type conversion; any other object must already fit the
      // property type.
      if (value instanceof String)
	setBeanProperty(property, (String)value);
      else
	setBeanProperty(property, value);
    } else {
      setBeanPropertyFromParameter(property, property);
    }

    return EVAL_BODY_INCLUDE;
  }

  private void setBeanPropertiesFromParameters() throws JspException {
    Enumeration params = pageContext.getRequest().getParameterNames();

    while (params.hasMoreElements()) {
      String p = (String)params.nextElement();

      try {
        // Parameters that are not writable properties are skipped silently, as are introspection
        // failures for a single name.
        if (containsSettableProperty(bean.getClass(), p))
  	  setBeanPropertyFromParameter(p, p);
      } catch (IntrospectionException ie) {}
    }
  }

  private void setBeanPropertyFromParameter(String property, String param) throws JspException {
    Class propType = null;

    try {
      PropertyDescriptor descriptor = Utils.getPropertyDescriptor(bean.getClass(), property);

      if (descriptor == null)
        throw new NoSuchPropertyException();

      propType = descriptor.getPropertyType();
    } catch (IntrospectionException ie) {
      throw new JspException(ie);
    }

    // An empty or null parameter name falls back to the property name.
    if (param == null || param.equals(""))
      param = property;

    if (!propType.isArray()) {
      String pval = pageContext.getRequest().getParameter(param);
      Object convertedValue = pval;

      // A missing or empty parameter leaves the property unchanged.
      if (pval == null || pval.equals(""))
        return;

      if (!propType.isInstance(pval)) {
        convertedValue = Utils.convertString(propType, pval);
      }

      setBeanProperty(property, convertedValue);
    } else {
      // Array branch. Example: values {"a", "", "b"} give a count of 2 on the first pass, and the
      // second pass fills {"a", "b"}.
      String[] pvals = pageContext.getRequest().getParameterValues(param);

      int num = 0;

      // No values leaves the property unchanged, but if every value is empty a zero-length array
      // is still written.
      if (pvals == null)
        return;

      for (int i = 0; i < pvals.length; i++) {
        if (!pvals[i].equals("")) {
	  num++;
	}
      }

      String[] filteredVals = new String[num];
      num = 0;

      for (int i = 0; i < pvals.length; i++) {
        if (!pvals[i].equals("")) {
	  filteredVals[num++] = pvals[i];
	}
      }

      Object convertedVals = filteredVals;

      // A String[] property takes the filtered array as it is; other array types are converted.
      if (!propType.isInstance(filteredVals)) {
        convertedVals = Utils.convertStringArray(propType, filteredVals);
      }

      setBeanProperty(property, convertedVals);
    }
  }

  /**
   * Public String entry point: converts the text unless the property type already accepts a
   * String.
   */
  public void setBeanProperty(String property, String str) throws JspException {
    Class propType = null;

    try {
      PropertyDescriptor descriptor = Utils.getPropertyDescriptor(bean.getClass(), property);

      if (descriptor == null)
        throw new NoSuchPropertyException();

      propType = descriptor.getPropertyType();
    } catch (IntrospectionException ie) {
      throw new JspException(ie);
    }

    if (!propType.isInstance(str))
      setBeanProperty(property, Utils.convertString(propType, str));
    else
      setBeanProperty(property, (Object)str);
  }

  /**
   * Wraps the checked reflection and introspection failures in JspException; an
   * IllegalArgumentException from a type mismatch is unchecked and passes through unwrapped.
   */
  private void setBeanProperty(String property, Object val) throws JspException {
    try {
      setProperty(bean, property, val);
    } catch (IntrospectionException nsme) {
      throw new JspException(nsme);
    } catch (IllegalAccessException iae) {
      throw new JspException(iae);
    } catch (InvocationTargetException ite) {
      throw new JspException(ite);
    }
  }

  public void setProperty(Object bean,
			  String property,
			  Object value)
    throws JspException,
	   IllegalArgumentException,
	   IllegalAccessException,
	   InvocationTargetException,
	   IntrospectionException
  {
    PropertyDescriptor pd = Utils.getPropertyDescriptor(bean.getClass(), property);

    // The descriptor is used only when its name equals the requested property exactly.
    if ((pd != null) && property.equals(pd.getName())) {
      Method setter = pd.getWriteMethod();

      if (setter == null)
	throw new NoSuchPropertyException();

      Class propType = pd.getPropertyType();

      if (propType == null)
        throw new IllegalArgumentException("BeanUtils.ErrorSetting: " + property + ":" + bean.getClass().getName());

      // A null value passes this check; on a primitive property the reflective invoke then throws
      // IllegalArgumentException.
      if(!propType.isInstance(value) && value != null && !Utils.primitiveEquals(propType, value.getClass()))
        throw new IllegalArgumentException("BeanUtils.WrongType: " + property + ":" + value.getClass().getName() + ":" + propType.getName());

      Object args[] = new Object[1];
      args[0] = value;
      setter.invoke(bean, args);
    } else {
      throw new NoSuchPropertyException();
    }
  }

  /**
   * Settable means a descriptor whose name matches exactly and that has a write method.
   */
  public boolean containsSettableProperty(Class clazz, String property)
    throws IntrospectionException {
    PropertyDescriptor pd = null;
    pd = Utils.getPropertyDescriptor(clazz, property);

    if ((pd != null) && property.equals(pd.getName())) {
      if (pd.getWriteMethod() == null)
	return false;

      return true;
    }

    return false;
  }

  public void release() {
    name = null;
    param = null;
    property = null;
    value = null;
    bean = null;
  }

  /**
   * The bean name is copied from the enclosing tag when the exception is created.
   */
  public class NoSuchBeanException extends LineNumberException {
    public final String name = SetProperty.this.name;

    public NoSuchBeanException () {
      super(pageContext);
    }
  }

  public class NoSuchPropertyException extends LineNumberException {
    /**
     * Field initializers run when the exception is created, which happens only after bean has been
     * found, so bean is not null here.
     */
    public final String name = bean.getClass().getName();
    public final String property = SetProperty.this.property;

    public NoSuchPropertyException () {
      super(pageContext);
    }
  }
}
