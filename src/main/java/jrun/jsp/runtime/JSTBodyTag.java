package jrun.jsp.runtime;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Tag implemented as a compiled page whose body is buffered (tag type BUFFERED): the body is
 * written into bodyContent, which the page reads when it runs after the body.
 */
public abstract class JSTBodyTag extends JSTIterationTag implements BodyTag
{
    protected BodyContent bodyContent;

    public void setBodyContent(BodyContent b) {
        bodyContent = b;
    }

    public void doInitBody() throws JspException {}

    /**
     * The body is buffered unless doStartTagV asks for something else.
     */
    public int doStartTag() throws JspException {
        int eval = super.doStartTag();
        // EVAL_BODY_INCLUDE becomes EVAL_BODY_BUFFERED, so the body goes into bodyContent.
        // SKIP_BODY and other values pass through unchanged.
        return eval == EVAL_BODY_INCLUDE ? EVAL_BODY_BUFFERED : eval;
    }
}
