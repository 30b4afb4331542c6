/*
 * Operations a cluster peer calls remotely on the helper: proxy host and port, reading or setting
 * the sequence, and readiness.
 */
package jrun.servlet.jrpp;

import java.rmi.RemoteException;

import solberel.cluster.ClusterableService;

public interface JRunProxyClusterHelperRemote extends ClusterableService {


  public String getJrppHost() throws RemoteException;
  public String getJrppPort() throws RemoteException;

  public void setSequence(int iSeq) throws RemoteException;
  public int getSequence() throws RemoteException;

  public boolean isServerReady() throws RemoteException;
}
