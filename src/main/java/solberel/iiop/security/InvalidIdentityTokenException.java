/*
 * Checked exception reporting an identity token that cannot be accepted.
 */
package solberel.iiop.security;

public class InvalidIdentityTokenException extends Exception {
    public InvalidIdentityTokenException(String mesg) {
        super(mesg);
    }
}
