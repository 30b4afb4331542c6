package jrun.samples.jsp;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Sample body tag of the default web application: writes its body in upper case.
 */
public class UpperTag extends BodyTagSupport
{
    public int doAfterBody() throws JspException
    {
        try {
            // The body went into a buffer, so it is written to the enclosing writer. Upper-casing
            // uses the default locale.
            getPreviousOut().print(getBodyContent().getString().toUpperCase());
        } catch (IOException ioe) {
            throw new JspException(ioe);
        }
        return SKIP_BODY;
    }
}
