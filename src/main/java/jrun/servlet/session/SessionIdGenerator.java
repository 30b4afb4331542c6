package jrun.servlet.session;

/** 
 * Sessions Id's have been extended to allow the combining of a replication 
 * server Id during session replication.  In order for the replicationServer
 * to share the responsibility of replicating the session it needs to force
 * an extension of the session Id by adding the replicationServer Id.
 */
public interface SessionIdGenerator 
    extends SessionIdGeneratorServiceMBean
{
    
    /**
     * - The session Id is measured to be longer than the string: server.id + hash.
     * - Each section from server.id, origId (generated session string), and hash
     *   will be extracted from the sessionId passed in. 
     * - The hash section will be generated again based on this data and the 
     *   sessionSecret.  The original and regenerated hash will be compared
     *   and must match exactly.
     * @param sessionId the session Id as sent to the client or used from cookies.
     * @return true if the hash is matched for the passed in sessionId,
     *         false if the hash does not match or if the id isn't long enough 
     */
    public boolean isValidSessionId( String sessionId );

}
