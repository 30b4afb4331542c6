package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

/*
BuddyAlgorithm

Randomly selects a service to use.  For subsequent calls, uses the
service previously selected (if that service is still available).  If
no previous service exists, use the same service selected from above.
provides a secondary service that is used if needed.
*/
public class BuddyAlgorithm extends AbstractBuddyAlgorithm implements Serializable {

    /**
     * These hide the inherited fields of the same names, which the base class logic reads and
     * writes instead.
     */
    public ClusterableService primary;
    public ClusterableService secondary;
    /**
     * Never read.
     */
    private boolean initialized = false;

    public BuddyAlgorithm() {}

    /** Constructor that gives an array of services */
    public BuddyAlgorithm(ArrayList services) {
        super(services);
    }
    
    /** constructor that has a primary; the buddy is chosen from the services */
    public BuddyAlgorithm(ClusterableService primary, ArrayList services) {
        super(primary,services);
    }
    
    
    /**
     * The buddy is picked at random from all services except the primary's stub; RemoteException
     * gives null.
     */
    public ClusterableService getBuddy(ArrayList services, ClusterableService primary) {
        try {
            if(primary != null) {
                return (ClusterableService)chooseRandom(services, primary.toStub());
            } else {
                return (ClusterableService)chooseRandom(services);
            }
        } catch(RemoteException re) {
            return null;
        }
    }
    
    
}
