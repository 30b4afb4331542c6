/*
 * Checked exception that carries an optional detail message, passed straight to Exception.
 */
package jrun.servlet.security;

public class SecurityInitException extends Exception {
    public SecurityInitException() {
        super();
    }

    public SecurityInitException(String message) {
        super(message);
    }
}
