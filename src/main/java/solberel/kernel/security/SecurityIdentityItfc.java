package solberel.kernel.security;

import java.io.Serializable;

import jrun.security.JRunSecurityException;

/**
 * The identity a server presents to the other servers and services it calls.
 */
public interface SecurityIdentityItfc extends Serializable {

    public Object getSecurityId() throws JRunSecurityException;

    /**
     * True when the identity belongs to the same server as this one.
     */
    public boolean verifyIdentity(SecurityIdentityItfc identity);
}
