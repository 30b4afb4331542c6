/*
 * Remote interface letting peers fetch this server's replication id over RMI.
 */
package jrun.servlet.session;

import java.rmi.RemoteException;

import solberel.cluster.ClusterableService;

public interface ReplicationIdServiceRemote
       extends ClusterableService { 

   public String getReplicationId() throws RemoteException;
}
