package solberel.iiop.security;

import javax.security.auth.Subject;

/**
 * Plain holder with public fields that callers set directly. No field is checked here.
 */
public class SecurityContext {

    // The Subject of the SecurityContext
    public Subject subject;
    
    // Credential class used to authenticate the Subject
    public Class authcls;

    // The class of the subject identifier
    public Class identcls;
}
