package jrun.security;

import java.io.Serializable;

import javax.security.auth.Subject;

/**
 * Interface representing user specific security information.
 */
public interface SecurityContext extends Serializable {

    /** returns the SimplePrincipal of the caller
     * @return SimplePrincipal
     */
    SimplePrincipal getCallerPrincipal();


    /** returns the run-as SimplePrincipal
     * @return SimplePrincipal
     */
    SimplePrincipal getRunAsPrincipal();


    /** returns the credential of the caller
     * @return Object
     */
    Object getCallerCredential();


    /** Retrieves the Subject for the caller
     * @return Subject
     */
    Subject getSubject();


    /** Adds a run-as identity with the given caller name and credential.
     * @param caller String
     * @param credential Object
     */
    void addRunAs(String caller, Object credential);


    /** Removes the run-as identity.
     */
    void removeRunAs();


    /** returns true if a run-as Subject is active for this instance.
     * @return boolean
     */
    boolean isRunAs();
}
