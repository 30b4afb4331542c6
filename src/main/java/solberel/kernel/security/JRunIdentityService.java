package solberel.kernel.security;

import solberel.kernel.JRun;

/**
 * Holds the identity of the server running in this virtual machine.
 */
public class JRunIdentityService {

    private static SecurityIdentityItfc localServerIdentity;

    /**
     * Created on the first call and shared. Synchronized so that two threads cannot make two
     * identities with different secrets.
     */
    public static synchronized SecurityIdentityItfc getLocalServerIdentity() {
        if (localServerIdentity == null) {
            localServerIdentity = new SimpleServerIdentity(JRun.getServerName());
        }
        return localServerIdentity;
    }
}
