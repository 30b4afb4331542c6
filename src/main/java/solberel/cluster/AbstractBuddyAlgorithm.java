package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.util.RB;

/**
 * Keeps a primary service plus a backup buddy and fails over to the buddy once the primary is
 * gone.
 */
public abstract class AbstractBuddyAlgorithm extends ClusterAlgorithm implements Serializable {
    public ClusterableService primary;
    public ClusterableService secondary;
    
    public AbstractBuddyAlgorithm() {}

    /** Constructor that gives an array of services */
    public AbstractBuddyAlgorithm(ArrayList services) {
        // Either may be null when the list is empty or holds a single service.
        primary = (ClusterableService)chooseRandom(services);
        secondary = getBuddy(services, primary);
    }
    
    /** constructor that has a primary; the buddy is chosen from the services */
    public AbstractBuddyAlgorithm(ClusterableService primary, ArrayList services) {
        this.primary = primary;
        secondary = getBuddy(services, primary);
    }
  
    public ClusterableService selectService(ArrayList services) throws RemoteException {
        Object stub = null;

        // get the primary stub and make sure it's still a valid service
        // if it isn't use the secondary and randomly select a new buddy
        // assign a new primary
        try {
            // A primary whose stub cannot be obtained is treated as gone.
            if(primary != null)
                stub = primary.toStub();
        } catch(Exception e) {
             primary = null;
        }

        // Membership is tested by stub, so the list must hold stubs that compare equal to toStub
        // results.
        if(primary == null || !services.contains(stub)) {
            // if we don't have a secondary, pick a buddy; fail only if
            // none is available
            if(secondary == null) {
                // With primary null, the buddy is any random service.
                secondary = getBuddy(services, primary);
                if(secondary == null) {
                    throw new RemoteException(RB.getString(BuddyAlgorithm.class, "BuddyAlgorithm.noBuddies"));
                }
            }
            if(secondary != null) {
                primary = secondary;
                // The promoted buddy gets a new buddy, which stays null if no other service
                // remains.
                secondary = getBuddy(services, primary);
            }
        }

        return primary;
    }
    
    public abstract ClusterableService getBuddy(ArrayList services, ClusterableService primary);
}
