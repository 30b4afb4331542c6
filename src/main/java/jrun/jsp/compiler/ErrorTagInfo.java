package jrun.jsp.compiler;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * Stands for a tag that could not be loaded; the compiler reports its exception.
 */
public class ErrorTagInfo extends TagInfo {
    private Exception exception;

    public ErrorTagInfo(Exception e) {
        // All seven TagInfo arguments are null, so there is no tag name, class or library. Only
        // the exception is kept.
        super(null, null, null, null, null, null, null);
        this.exception = e;
    }

    public Exception getException() {
        return exception;
    }
}
