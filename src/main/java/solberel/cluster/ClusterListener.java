package solberel.cluster;

import java.rmi.RemoteException;

import solberel.util.RB;
import solberel.util.Trace;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceIDListener;

/**
 *  This class is a event listener for jini service discovery.
 *
 */

public class ClusterListener
    implements  DiscoveryListener, ServiceDiscoveryListener,
    ServiceIDListener {

  /**
   *  reference to a class that will be used to manage our discovery events.
   */
  protected DiscoveryManagement discoManager ;

  /**
   *  reference to our service adapter instance.
   */
  private ClusterableServiceAdapter service;

  /**
   *  Construct a new CLuster listener.
   *
   */
  public ClusterListener( DiscoveryManagement discoManager,
                          ClusterableServiceAdapter service ){
    this.discoManager = discoManager;
    this.service = service;
  }

  /**
   *  Gets the manager of all of our discovery events.
   *
   */
  public DiscoveryManagement getDiscoManager(){
    return discoManager;
  }

  /**
   *  Set the current Discovery manager.
   *
   */
  public void setDiscoManager( DiscoveryManagement discoManager ){
    this.discoManager = discoManager;
  }

  /**
   *  Access the ClusterableService class.
   *
   */
  public ClusterableServiceAdapter getService(){
    return service;
  }

  /**
   *  Set the current ClusterableService.
   *
   */
  public void setService( ClusterableServiceAdapter service ){
    this.service = service;
  }

  /**
   *  Notification that a lookup service has been discovered.  Each discovered
   *  lookup service is logged; one that cannot be reached is discarded.
   *
   */
  public void discovered(DiscoveryEvent event){

    // Each registrar is handled on its own, so one unreachable registrar does not stop the others
    // from being logged.
    ServiceRegistrar[] regs = event.getRegistrars();

    for (int i = 0; i < regs.length; i++) {
      ServiceRegistrar reg = regs[i];
      try {
        // now log the event of discovering this lookup service.
        String locatorInfo = "unknown";
        try {
          LookupLocator regLocator = reg.getLocator();
          // If the locator cannot be fetched, only the log detail is lost and "unknown" is
          // printed.
          locatorInfo = regLocator.getHost()
              + ":" + regLocator.getPort();
        } catch (RemoteException ex){};
        // log along with the groups that this registrar supports.
        service.getLogger().logInfo(
            RB.getString( ClusterListener.class, "ClusterListener.discoveredLUS",
                          service.getName(), locatorInfo, reg.getServiceID(), getGroups( reg ) ));
      } catch (RemoteException re) {
        // A registrar that fails a remote call here, for example in getGroups(), is discarded so
        // the discovery manager stops using it.
        discoManager.discard(reg);
      }
    }
  }

  /**
   *  Notification that a lookup service has been discarded.  The discarded
   *  lookup services are logged when debugging is enabled.
   *
   */

  public void discarded(DiscoveryEvent ev) {
   if ( Trace.cluster )
      Trace.trace(
          "ClusterListener.discarded()" + System.currentTimeMillis() +
          ", entering service discarded:" + service.getName() );

    // Registrar details need remote calls, so they are fetched only when debug logging is on.
    if ( service.getLogger().isDebugEnabled() ) {

      ServiceRegistrar[] regs = ev.getRegistrars();

      for (int i = 0; i < regs.length; i++) {
        ServiceRegistrar reg = regs[i];
        String locatorInfo = "unknown";
        String groups = "unknown";
        try {
          LookupLocator regLocator = reg.getLocator();
          locatorInfo = regLocator.getHost() + ":" + regLocator.getPort();
          // If this throws, the groups stay "unknown", and the entry is still logged.
          groups = getGroups( reg );
        } catch( RemoteException re ) {
          // ignore this exception... cause we already know this lookup service is gone.
        }
        service.getLogger().logDebug(
              RB.getString( ClusterListener.class, "ClusterListener.discardedLUS",
                            service.getName(), locatorInfo, groups ) );
      }
    }

    if ( Trace.cluster )
      Trace.trace("ClusterListener.discarded()." +
          " entering service discarded:" + service.getName() );
  }

  public void serviceIDNotify(ServiceID serviceID) {
      service.getLogger().logInfo( RB.getString( ClusterListener.class,
          "ClusterListener.receivedID", service.getName(), serviceID.toString() ));
  }

  /**
   * This method is called when a Service in the network has been discovered.
   * If it is a ClusterableService, it is added as a peer of our
   * ClusterableService instance.  Here is where our cluster gets built.
   *
   */
  public void serviceAdded(ServiceDiscoveryEvent ev) {

    try {
      // For an added service the post-event item holds the new service.
      ServiceItem item = ev.getPostEventServiceItem();

      // Services that are not ClusterableService are ignored and never become peers.
      if (item.service instanceof ClusterableService) {
        ClusterableService foundService = (ClusterableService) item.service;

        // add this service to our peer list.
        service.addPeer( foundService, true );
      }
    } catch (Exception e) {
      // Errors are logged, not rethrown, so discovery keeps delivering later events.
      service.getLogger().logError( RB.getString( ClusterListener.class,
          "ClusterListener.serviceAddFailure", service.getName() ) , e );
    }
  }

  /**
   *  This method is invoked when a host drops out of the cluster of servers.
   *  If it is a ClusterableService, it is removed from the peers of our
   *  ClusterableService instance.
   *
   */
  public void serviceRemoved(ServiceDiscoveryEvent ev) {

    try {
      // For a removed service the post-event item is null, so the pre-event item is used.
      ServiceItem item = ev.getPreEventServiceItem();
      if (Trace.cluster)
         Trace.trace("ClusterListener.serviceRemoved()" +
                     "thread:" + Thread.currentThread().hashCode() +
                     ", time: " + System.currentTimeMillis() +
                     ", entering service removed:" + service.getName() );

      if (item.service instanceof ClusterableService) {
        ClusterableService foundService = (ClusterableService) item.service;

        // remove this service from our peer list.
        service.removePeer( foundService, true );

        service.getLogger().logInfo(
            RB.getString( ClusterListener.class, "ClusterListener.serviceRemovedNoHost",
                          service.getName() ) );
        if (Trace.cluster)
           Trace.trace("ClusterListener.serviceRemoved(): " +
                       "leaving service removed:" + service.getName() );
      }
    } catch ( Exception e ) {
      // Any failure, including one from removePeer(), is logged and not rethrown.
      service.getLogger().logError( RB.getString( ClusterListener.class,
          "ClusterListener.serviceRemoveFailure", service.getName() ) , e );
    }
  }

  /**
   * Attribute changes on a service do not alter the peer list.
   */
  public void serviceChanged(ServiceDiscoveryEvent ev) {
  }

  static String getURL(ServiceRegistrar reg) throws RemoteException {
    // This makes a remote call, so it can throw RemoteException.
    return reg.getLocator().toString();
  }

  /**
   *  get a list of the groups to which this registrar belongs.
   *
   */
  static String getGroups(ServiceRegistrar reg) throws RemoteException {
    String result = null;
    String[] groups = reg.getGroups();
    // The groups are compared by reference to the library constants. ALL_GROUPS is null, so this
    // check must come before groups.length is read.
    if (groups == DiscoveryGroupManagement.ALL_GROUPS) {
      result = "<allgroups>";
    } else if (groups == DiscoveryGroupManagement.NO_GROUPS) {
      result = "<none>";
    } else {
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < groups.length; i++) {
        String group = groups[i];
        // if the groupname is blank, then identify it as the PUBLIC group.
        if ( group.equals( "" )) {
          sb.append( "PUBLIC" );
        } else {
          sb.append( group );
        }
      }

      result = sb.toString();
    }

    return result;
  }
}
