/*
 * Keeps a service-change sequence number in step across cluster peers for one JRunProxyService. On
 * start it looks up the cluster manager in the server naming context and registers itself as a
 * peer listener only if clustering is enabled. Each peer add or remove raises the local counter
 * under seqLock, hands it to the service, and then pushes it to every other peer through
 * setSequence on that peer's stub. A peer that receives setSequence keeps the larger value in its
 * counter but passes the received value straight to its service. Peer-add handling first waits
 * until the new peer reports that it is ready.
 */
package jrun.servlet.jrpp;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.NameNotFoundException;

import jrun.naming.NamingService;

import solberel.cluster.ClusterManager;
import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.PeerListener;
import solberel.util.IPUtil;
import solberel.util.Trace;

public class JRunProxyClusterHelper extends ClusterableServiceAdapter
    implements JRunProxyClusterHelperRemote, PeerListener {

  public static final String OBJECT_NAME = "JRunProxyClusterHelper";

  private ClusterManager cm;

  private JRunProxyService jrpp;
  /**
   * Local copy of the cluster sequence. It is read and written under seqLock, except notifyPeers
   * reads it without the lock.
   */
  private int serviceChangeSeq;
  private Object seqLock;

  public JRunProxyClusterHelper(JRunProxyService jrpp) {
    cm = null;
    serviceChangeSeq = 0;
    seqLock = new Object();
    this.jrpp = jrpp;
  }

  public void init() throws Exception {
    super.init();
  }

  public void start() throws Exception {
    super.start();
    boolean clusteringEnabled = false;
    try {
      String localName = "JRunServer-Domain/ClusterManager";
      // A NameNotFoundException leaves cm null and clustering off. Any other exception from the
      // lookup leaves start, since start throws Exception.
      cm = (ClusterManager)NamingService.lookupInServerContext(localName);
      clusteringEnabled = cm.isEnabled();
    }
    catch (NameNotFoundException nnfe) {
      // Means that clustering was not able to initialize,
      // Could possibly be because clustering is not enabled
      cm = null;
    }

    if (clusteringEnabled) {
      // This is the only place the listener is added, so without clustering the peer events below
      // never fire.
      addPeerListener(this);
    }
  }

  public void stop() throws Exception {
    super.stop();
  }

  public void destroy() throws Exception {
    super.destroy();
  }


  /**
   * Checks to see if the Cluster Manager is enabled or not.
   * @return true if a cluster manager was found and is enabled
   */
  public boolean isClusteringEnabled() {
    // cm is null when the lookup in start failed or start has not run.
    if (cm != null) {
      return cm.isEnabled();
    }

    return false;
  }





  ////////////////////////////////////////////////////////////////////////////
  // Implementation of JRunProxyClusterHelperRemote
  ////////////////////////////////////////////////////////////////////////////
  public String getJrppHost() throws RemoteException {
    // Falls back to the local host address when no proxy service was given.
    String sHost = IPUtil.getLocalHostAsNumber();
    if (jrpp != null) {
      sHost = jrpp.getBindAddress();
    }
    return sHost;
  }

  public String getJrppPort() throws RemoteException {
    // "51000" is returned only when no proxy service was given.
    String sPort = "51000";
    if (jrpp != null) {
      sPort = new Integer(jrpp.getPort()).toString();
    }
    return sPort;
  }

  public void setSequence(int iSeq) throws RemoteException {
    if (Trace.clusterjrpp) {
      Trace.trace("  >>> PCH "+jrpp.getServerName()+":"+jrpp.getPort()+
                  " Sequence set to : "+iSeq);
    }
    // Keeps the maximum. For example, with a local value of 7 and a received 5, the counter stays
    // 7, yet the next step still passes 5 to the service.
    synchronized(seqLock) {
      if (iSeq > serviceChangeSeq) {
        serviceChangeSeq = iSeq;
      }
    }

    jrpp.setClusterSequence(iSeq);
  }

  public int getSequence() throws RemoteException {
    return jrpp.getClusterSequence();
  }

  public boolean isServerReady() throws RemoteException {
    return jrpp.isServerReady();
  }

  ////////////////////////////////////////////////////////////////////////////
  // Implementation of PeerListener interface
  ////////////////////////////////////////////////////////////////////////////
  public void peerAddedEvent(ClusterableService peer) {

    if (Trace.clusterjrpp) {
      try {
      Trace.trace("  +++++++++++ PCH Peer Added "+peer.getRemoteHostIP()+
                  ":"+peer.getRemoteHostName()+":"+peer.getRemoteServerName());
      }
      catch (RemoteException re) {
        Trace.trace("  +++++++++++ PCH Peer Added <IP unknown>:<host unknown>:<server name unknown>");
      }
    }


    // before we change the sequence number we need to check if the new peer
    // has finished with its deployments (ForwardContexts).  if it hasn't, we
    // need to wait until it has and notify the peers of this change in state

    try {

      JRunProxyClusterHelperRemote remote = (JRunProxyClusterHelperRemote)peer.toStub();
      // Polls every two seconds with no limit on the count, blocking this event call. A
      // RemoteException or interrupt ends the wait, and the sequence is raised anyway.
      while (! remote.isServerReady()) {
        // wait for a while
        if (Trace.clusterjrpp) {
          Trace.trace("New peer has not finished deployments. Waiting for two seconds");
        }
        Thread.sleep(2000);
      }
    }
    catch (RemoteException rex) {
      if (getLogger().isWarningEnabled()) {
        getLogger().logWarning(rex.getLocalizedMessage());
      }
      // We don't throw an exception since we do not want flag this as a fatal exception.
    }
    catch (InterruptedException iex) {
      if (getLogger().isWarningEnabled()) {
        getLogger().logWarning(iex.getLocalizedMessage());
      }
      // We don't throw an exception since we do not want flag this as a fatal exception.
    }

    // Raising and publishing together under the lock keeps a concurrent setSequence from slipping
    // between them.
    synchronized (seqLock) {
      serviceChangeSeq++;
      jrpp.setClusterSequence(serviceChangeSeq);
    }

    // Now notify other peers of the new sequence number
    notifyPeers();
  }

  public void peerRemovedEvent(ClusterableService peer) {

    if (Trace.clusterjrpp) {
      try {
      Trace.trace("  ----------- PCH Peer Removed "+peer.getRemoteHostIP()+
                  ":"+peer.getRemoteHostName()+":"+peer.getRemoteServerName());
      }
      catch (RemoteException re) {
        Trace.trace("  ----------- PCH Peer Removed <IP unknown>:<host unknown>:<server unknown>");
      }
    }

    synchronized (seqLock) {
      serviceChangeSeq++;
      jrpp.setClusterSequence(serviceChangeSeq);
    }

    // Now notify other peers of the new sequence number
    notifyPeers();
  }





  private void notifyPeers() {
    // Starts empty so a failed getPeers leads to no notifications at all.
    ArrayList clusterMembers = new ArrayList();
    synchronized(this) {
      try {
        // Iterates over a shallow copy, so changes to the peer list during the remote calls do not
        // affect this loop.
        clusterMembers = (ArrayList)getPeers().clone();
      }
      catch (RemoteException re) {
        if (getLogger().isWarningEnabled()) {
          getLogger().logWarning(re.getLocalizedMessage());
        }
      }
    }

    if (!clusterMembers.isEmpty()) {
      JRunProxyClusterHelperRemote chRem;
      boolean self;
      Iterator it = clusterMembers.iterator();
      while (it.hasNext()) {
        try {
          ClusterableService cs = (ClusterableService)it.next();
          chRem = (JRunProxyClusterHelperRemote)cs.toStub();
          // Each call compares this helper's stub with the peer's, so the helper never notifies
          // itself.
          self = chRem.equals(toStub());
          if (!self){
            if (Trace.clusterjrpp) {
              String sIP = cs.getRemoteHostIP()+":"+cs.getRemoteHostName()+":"+cs.getRemoteServerName();
              Trace.trace("  Notifying "+sIP+" of service changed sequence: "+serviceChangeSeq);
            }
            // A failure for one peer is logged and the loop moves on to the next peer.
            chRem.setSequence(serviceChangeSeq);
          }
        }
        catch (RemoteException re) {
          if (Trace.clusterjrpp) {
            Trace.trace("  Could not notify peer of service changed sequence: "+serviceChangeSeq);
          }
          if (getLogger().isWarningEnabled()) {
            getLogger().logWarning(re.getLocalizedMessage());
          }
        }
      }
    }
  }




  /**
   * Reads the sequence from each other peer and sets it on the service in turn, so the last peer
   * wins with no maximum taken. For example, peers reporting 4, 9 and 6 leave the service at 6.
   * The first exception stops the loop and is logged as an error.
   */
  private void pullSequence() {
    if (Trace.clusterjrpp) {
      Trace.trace(" **** pullSequence start");
    }
    try {
      JRunProxyClusterHelperRemote chRem;
      boolean self;
      ArrayList clusterMembers = new ArrayList();
      synchronized(this) {
        clusterMembers = (ArrayList)getPeers().clone();
      }
      if (Trace.clusterjrpp) {
        Trace.trace(System.currentTimeMillis()+"  $$$$ Number of clustermembers: "+clusterMembers.size());
      }
      if (!clusterMembers.isEmpty()) {
        Iterator it = clusterMembers.iterator();
        while (it.hasNext()) {
          ClusterableService cs = (ClusterableService)it.next();
          chRem = (JRunProxyClusterHelperRemote)cs.toStub();
          self = chRem.equals(toStub());

          if (!self){
            int iSeq = chRem.getSequence();
            if (Trace.clusterjrpp) {
              String sIP = chRem.getRemoteHostIP()+":"+chRem.getRemoteHostName()+":"+chRem.getRemoteServerName();
              Trace.trace(System.currentTimeMillis()+"  Pulled Sequence: "+iSeq+" from: "+sIP);
            }

            jrpp.setClusterSequence(iSeq);
          }
        }
      }
    }
    catch (Exception e) {
      getLogger().logError(e);
    }
    if (Trace.clusterjrpp) {
      Trace.trace("  PPPPPP pullSequence end ");
    }
  }
}
