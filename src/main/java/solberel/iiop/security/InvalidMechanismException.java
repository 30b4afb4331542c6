/*
 * Checked exception reporting a security mechanism that cannot be accepted.
 */
package solberel.iiop.security;

public class InvalidMechanismException extends Exception {
    public InvalidMechanismException(String mesg) {
        super(mesg);
    }
}
