/*
 * Abstract checked exception that can carry one wrapped exception, and uses DEFAULT_MESSAGE
 * whenever the given message is null. Each printStackTrace overload prints the wrapped exception's
 * trace when there is one, and otherwise this exception's own trace.
 */
package solberel.tyrex.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import solberel.util.RB;

public abstract class NestedException extends Exception {

    /**
     * Default message from resource bundle is used if a message is not specified
     */
    public static final String DEFAULT_MESSAGE = RB.getString(NestedException.class, "NestedException.DefaultMessage");

    private final Exception _except;

    public NestedException(String message, Exception except) {
        super((message == null) ? DEFAULT_MESSAGE : message);
        // Flattens one level of nesting: wrapping a NestedException that itself wraps B stores B
        // directly, while a NestedException with no inner exception is stored as is.
        if (except instanceof NestedException && ((NestedException)except)._except != null) {
            _except = ((NestedException)except)._except;
        }
        else {
            _except = except;
        }
    }

    public NestedException(String message) {
        super((message == null) ? DEFAULT_MESSAGE : message);
        _except = null;
    }

    public NestedException(Exception except) {
        // A null argument gives a null message, which the delegated constructor replaces with
        // DEFAULT_MESSAGE.
        this((except == null) ? null : except.getMessage(), except);
    }

    public Exception getException() {
        return _except;
    }

    public void printStackTrace() {
        if (_except == null) {
            super.printStackTrace();
        }
        else {
            _except.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream stream) {
        if (_except == null) {
            super.printStackTrace(stream);
        }
        else {
            _except.printStackTrace(stream);
        }
    }

    public void printStackTrace(PrintWriter writer) {
        if (_except == null) {
            super.printStackTrace(writer);
        }
        else {
            _except.printStackTrace(writer);
        }
    }
}
