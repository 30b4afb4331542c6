package solberel.kernel.security;

import java.security.SecureRandom;

/**
 * The identity of a server: its name, an id and a secret drawn once per virtual machine. Only the
 * holder of the same secret verifies as the same server.
 */
public class SimpleServerIdentity implements SecurityIdentityItfc {

    private String serverName;
    private String securityId;
    private long secret;

    public SimpleServerIdentity(String serverName) {
        SecureRandom random = new SecureRandom();
        this.serverName = serverName;
        // The secret and the id come from two separate draws, so the number in the id text is not
        // the secret.
        this.secret = random.nextLong();
        this.securityId = "ServerIdentity:" + serverName + ":" + Long.toHexString(random.nextLong());
    }

    public String getServerName() {
        return serverName;
    }

    public Object getSecurityId() {
        return securityId;
    }

    public boolean verifyIdentity(SecurityIdentityItfc identity) {
        // Both the secret and the id must match, so an object of another class, or one holding
        // only the id, fails.
        return identity instanceof SimpleServerIdentity
            && ((SimpleServerIdentity)identity).secret == secret
            && securityId.equals(((SimpleServerIdentity)identity).securityId);
    }

    public String toString() {
        return securityId;
    }
}
