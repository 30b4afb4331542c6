package solberel.iiop.security;

/**
 * Per-request hooks. The client calls getSecurityContext and receivedReply; the server calls
 * setSecurityContext, sendingReply and unsetSecurityContext.
 */
public interface SecurityService {
    // Reply status values
    public static final int STATUS_PASSED = 0;
    public static final int STATUS_FAILED = 1;
    /**
     * In SecurityServiceImpl only FAILED makes receivedReply throw. RETRY is only logged there.
     */
    public static final int STATUS_RETRY = 2;

    /*
     * Return a SecurityContext to use for the target, if required.
     * throws InvalidMechanismException if a SecurityContext is required but in an unsupported mechanism
     */
    public SecurityContext getSecurityContext(org.omg.CORBA.Object effective_target)
    throws InvalidMechanismException, InvalidIdentityTokenException;

    /**
     * Called with the acceptance status of the security context;
     * status is one of the STATUS definitions above.
     */
    public void receivedReply(int replyStatus, org.omg.CORBA.Object effective_target);


    /**
     * Authenticate a received SecurityContext and return one of the STATUS values.
     */
    public int setSecurityContext(SecurityContext sc, byte[] oid, String method);


    /**
     * Called before a reply is sent for the given SecurityContext.
     */
    public void sendingReply(SecurityContext sc);


    /**
     * Called when this thread is no longer under the previous SecurityContext,
     * to erase credentials that have been set.
     */
    public void unsetSecurityContext();

}
