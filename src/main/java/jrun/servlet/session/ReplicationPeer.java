package jrun.servlet.session;

/**
 * Convenience class to represent information about replication services. 
 */
public class ReplicationPeer
{
   /** stub for the peer's <code>SessionReplicationService</code> remote method.
    */
   SessionReplicationServiceRemote peer;
   /** Server name of the peer.
    */
   String serverName;
   /** Address used to locate the session replication server.
    */
   String serverIP;
   /** Port used to connect to <code>ReplicationServer</code>.
    */
   int serverWSPort;
   /**
    * Stores the peer stub, server name, address and port as given; none is checked for null or
    * range.
    */
   public ReplicationPeer(SessionReplicationServiceRemote peer, String sName, String sIP, int sPort)
   {
     this.peer = peer;
     serverName = sName;
     serverIP   = sIP;
     serverWSPort  = sPort;
   }
}
