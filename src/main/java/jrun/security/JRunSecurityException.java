package jrun.security;

/**
 * Thrown when a login, a security context or the security configuration
 * fails.
 */
public class JRunSecurityException extends Exception {

    public JRunSecurityException() {
        super();
    }

    public JRunSecurityException(String message) {
        super(message);
    }
}
