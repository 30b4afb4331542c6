package jrun.samples.jsp;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Sample iteration tag of the default web application: runs its body times times, with the page
 * attribute index counting from 1.
 */
public class RepeatTag extends TagSupport
{
    private int times;
    private int index;

    public void setTimes(int times)
    {
        this.times = times;
    }

    public int doStartTag()
    {
        index = 1;
        // Zero or a negative times skips the body. index is reset first, so a reused tag starts
        // over.
        if (times < 1)
            return SKIP_BODY;
        pageContext.setAttribute("index", new Integer(index));
        return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody()
    {
        // Example: with times 3 the body runs with index 1, 2 and 3; the fourth increment stops
        // the loop.
        if (++index > times)
            return SKIP_BODY;
        pageContext.setAttribute("index", new Integer(index));
        return EVAL_BODY_AGAIN;
    }
}
