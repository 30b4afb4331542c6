package jrun.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.IterationTag;

/**
 * Tag implemented as a compiled page whose body may be evaluated again (tag type LOOPING).
 * doAfterBody runs doAfterBodyV, which sets returnValue to EVAL_BODY_AGAIN for one more pass.
 */
public abstract class JSTIterationTag extends JSTTag implements IterationTag
{
    public void doAfterBodyV()
        throws JspException, IOException, ServletException {}

    public int doAfterBody() throws JspException {
        // This is reset before each pass, so the loop ends unless doAfterBodyV sets
        // EVAL_BODY_AGAIN again.
        returnValue = SKIP_BODY;
        Object[] tagAttrs = pushAttributes();
        try {
            doAfterBodyV();
        } catch (ServletException se) {
            // doAfterBody may only throw JspException, so other failures are rethrown as one with
            // the same message.
            throw new JspException(se.getMessage());
        } catch (IOException ioe) {
            throw new JspException(ioe.getMessage());
        } finally {
            // This runs even when doAfterBodyV throws.
            popAttributes(tagAttrs);
        }
        return returnValue;
    }
}
