/*
 * Describes and checks a tag that declares a bean variable. getVariableInfo declares one scripting
 * variable, named by "id", which is visible from the start of the tag. validate tests the
 * attribute combinations and the scope in a fixed order and throws the first matching nested
 * JspException subclass. isValid reduces validate to a boolean, so both paths apply the same
 * rules. Each exception keeps the owning UseBeanTEI and gets its message text from
 * ReflectionMessageException.getMessage(this).
 */
package jrun.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import solberel.util.ReflectionMessageException;

public class UseBeanTEI
	extends TagExtraInfo
	implements ExceptionValidationTEI
{

//start Class UseBeanTEI


/* (non-Javadoc)
 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
 */
public VariableInfo[] getVariableInfo(TagData data) {
	String id = (String) data.getAttribute("id");
	String type = (String) data.getAttribute("type");
	// The variable's type falls back to "class". For example, class="a.B" with no "type" declares
	// the variable as a.B; "type" wins when both are given.
	if (type == null) type = (String) data.getAttribute("class");
	return new VariableInfo[]{
		new VariableInfo(id, type, true, VariableInfo.AT_BEGIN)};
}

public boolean isValid(TagData td) {
	// Any JspException from validate, not just one kind, maps to false.
	try {
		validate(td);
		return true;
	} catch (JspException e) {
		return false;
	}
}

public void validate(TagData td) throws JspException {
	// At least one of "type" or "class" must be present; the checks below assume this passed.
	if (td.getAttribute("type") == null && td.getAttribute("class") == null)
		throw new TypeOrClassNotSpecifiedException(this);

	// Reached only when "class" is set, so "beanName" without "type" is rejected here.
	if (td.getAttribute("type") == null && td.getAttribute("beanName") != null)
		throw new TypeNotSpecifiedWithBeanNameException(this);

	if (td.getAttribute("class") != null && td.getAttribute("beanName") != null)
		throw new ClassAndBeanNameSpecifiedException(this);

	String scope = (String) td.getAttribute("scope");
	// An absent scope passes; a given one must match exactly, since equals is case-sensitive.
	if (scope != null &&
		!("page".equals(scope)		||
		  "request".equals(scope)	||
		  "session".equals(scope)	||
		  "application".equals(scope)))
	{
		throw new InvalidScopeException(this, scope);
	}
}

//start InvalidScopeException
public static class InvalidScopeException
	extends JspException
{
	
	/**
	 * Public so that callers can read the rejected scope value.
	 */
	public final String scope;
	private final UseBeanTEI owner;

	public InvalidScopeException(UseBeanTEI owner, String scope) {
		this.owner = owner;
		this.scope = scope;
	}
	
	public String getMessage() {
		return ReflectionMessageException.getMessage(this);
	}
};
//end InvalidScopeException

//start TypeNotSpecifiedWithBeanNameException
public static class TypeNotSpecifiedWithBeanNameException
	extends JspException
{
	
	private final UseBeanTEI owner;

	public TypeNotSpecifiedWithBeanNameException(UseBeanTEI owner) {
		this.owner = owner;
	}
	
	public String getMessage() {
		return ReflectionMessageException.getMessage(this);
	}
};
//end TypeNotSpecifiedWithBeanNameException


//start TypeOrClassNotSpecifiedException
public static class TypeOrClassNotSpecifiedException
	extends JspException
{
	
	private final UseBeanTEI owner;

	public TypeOrClassNotSpecifiedException(UseBeanTEI owner) {
		this.owner = owner;
	}

	public String getMessage() {
		return ReflectionMessageException.getMessage(this);
	}
};
//end TypeOrClassNotSpecifiedException

//start ClassAndBeanNameSpecifiedException
public static class ClassAndBeanNameSpecifiedException
	extends JspException
{
	
	private final UseBeanTEI owner;

	public ClassAndBeanNameSpecifiedException(UseBeanTEI owner) {
		this.owner = owner;
	}
	
	public String getMessage() {
		return ReflectionMessageException.getMessage(this);
	}
};

//end ClassAndBeanNameSpecifiedException



//end Class UseBeanTEI

}
