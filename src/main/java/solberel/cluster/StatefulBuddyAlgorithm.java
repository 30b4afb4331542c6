/*
 * Buddy algorithm for stateful services. The public constructor records the subsystem and
 * marshalling mode, takes the given service as primary and picks a secondary from the other
 * services with getBuddy. getBuddy probes candidates in random order with a discovery invocation
 * and keeps the first one that answers without a throwable. Both settings are copied into each
 * probe, so they must be set before getBuddy runs; the constructor sets them before calling it.
 */
package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

import jrun.ejb.EJBContainerInvocation;

import solberel.rmi.Invocation;

public class StatefulBuddyAlgorithm extends AbstractBuddyAlgorithm implements java.io.Serializable {

    private String subSystem = null ;
    private boolean rmiMarshalling = true ;

    private StatefulBuddyAlgorithm() {}
    
    private StatefulBuddyAlgorithm(ArrayList services) {
    	}

    public StatefulBuddyAlgorithm(String subSystem, boolean rmiMarshalling, ClusterableService cs, ArrayList services) {
        this.subSystem = subSystem ;
        this.rmiMarshalling = rmiMarshalling ;
        primary = cs;
        secondary = getBuddy(services, cs);        
    }

    public boolean isRmiMarshalling() {
        return rmiMarshalling ;
    }

    public void setRmiMarshalling(boolean rmiMarshalling) {
        this.rmiMarshalling = rmiMarshalling ;
    }

    public String getSubSystem() {
        return subSystem ;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem ;
    }

    public ClusterableService getBuddy(ArrayList services, ClusterableService primary) {

    	ClusterableService buddy = null ;

        ArrayList buddies = new ArrayList(services);
        
        try {
        
            //store the dup so that we don't remove
            //the primary from services
            if (primary != null)
            	buddies.remove(primary.toStub());
            
            // Each failed candidate is removed before the next draw, so the loop ends with a
            // responsive buddy or, once every candidate has failed, with null.
            while (!buddies.isEmpty()) {
                buddy = (ClusterableService) chooseRandom(buddies) ;
                if (buddy == null) 
                	return buddy;

                EJBContainerInvocation inv = new EJBContainerInvocation() ; 
                inv.setDiscovery(true) ;
                inv.setSubsystem(this.subSystem) ;
                inv.setRmiMarshalling(this.rmiMarshalling) ;
                try {
                    Invocation moo = buddy.invoke(inv) ;
                    if (!moo.threwThrowable())
                        return buddy ;
                } catch (Exception e) {
                    // ignore, just try someone else
                }
    
                //remove the buddy from the list
                buddies.remove(buddy.toStub());
                buddy = null ;
            }     
            
        } catch (RemoteException re) {
        }

        return buddy;
    }
    
}
