/*
 * Servlet exception that wraps an uncaught page throwable with a line number and page name; its
 * message comes from ReflectionMessageException.
 */
package jrun.jsp.runtime;

import javax.servlet.ServletException;

import solberel.util.ReflectionMessageException;

public class UncaughtPageException extends ServletException {
    public final int line;
    public final String page;

    public UncaughtPageException(Throwable cause, int line, String page) {
        super(cause);
        this.line = line;
        this.page = page;
    }

    public String getMessage() {
        return ReflectionMessageException.getMessage(this);
    }
}
