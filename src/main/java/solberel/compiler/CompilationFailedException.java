package solberel.compiler;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Thrown when a Java source file does not compile. Each error is one line of the form
 * <code>file:line: message</code>.
 */
public class CompilationFailedException extends Exception {
    private Vector errors;

    public CompilationFailedException(String message, List errors) {
        super(message);
        // The list is copied, so later changes by the caller don't show here. A null list throws.
        this.errors = new Vector(errors);
    }

    public Enumeration getErrors() {
        return errors.elements();
    }
}
