/*
 * Checked exception for security mechanism failures, carrying only a message.
 */
package solberel.iiop.security;

public class SecurityMechanismException extends Exception {
    public SecurityMechanismException(String mesg) {
        super(mesg);
    }
}
