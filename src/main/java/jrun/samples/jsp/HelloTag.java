package jrun.samples.jsp;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Sample tag of the default web application: writes a greeting for its name attribute.
 */
public class HelloTag extends TagSupport
{
    private String name;

    public void setName(String name)
    {
        this.name = name;
    }

    public int doStartTag() throws JspException
    {
        try {
            // A null name prints as "Hello, null!".
            pageContext.getOut().print("Hello, " + name + "!");
        } catch (IOException ioe) {
            throw new JspException(ioe);
        }
        return SKIP_BODY;
    }
}
