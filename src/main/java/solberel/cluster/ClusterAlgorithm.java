package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.JRun;
import solberel.rmi.Invocation;
import solberel.util.RB;

/**
 * Base for choosing which clustered service receives an invocation and for retrying on another
 * one.
 */
public abstract class ClusterAlgorithm implements ClusterConstants, Serializable {
  
    public abstract ClusterableService selectService(ArrayList services) throws RemoteException;

    public Invocation invokeService(Invocation inv) throws Throwable {

        // get a service or handle no services available
        ArrayList knownServices = inv.getKnownServices();
        ClusterableService svc = selectService(knownServices);
        if(svc == null) {
            throw new RemoteException(RB.getString(ClusterAlgorithm.class, "ClusterAlgorithm.noAvailableServers"));
        }

        // the invocation carries the known services, so that a failed call can go to another
        // one, and brings back those the server knows for the next call
        return invokeService(inv,svc);
    }

    protected Invocation invokeService(Invocation inv, ClusterableService svc) throws Throwable {
        Invocation returnedInv = null;
        try {
            returnedInv = svc.invoke(inv);
            //We catch throwables which have not been caught by reflection api 
            //when invoking method
        } catch (Throwable re) {
            if (returnedInv==null) {
                returnedInv = inv;
            }
            returnedInv.setThrowable(re);
        } 

        if (returnedInv==null) {
            returnedInv = inv;
        }
        
        if(returnedInv.threwThrowable()) {
            // Retries only when at least one other service remains, dropping the failed one;
            // recursion ends as the list shrinks.
            if(ClusterException.isReinvokable(returnedInv.getThrowable()) &&
                returnedInv.getKnownServices().size() > 1 ) {
                //remove this service and try again on a different one
                inv.removeService(svc);
                inv.clearThrowable();
                return invokeService(inv);
              } else {
                 // fillInStackTrace replaces the remote trace with the current one.
                 throw returnedInv.getThrowable().fillInStackTrace();
              }
        }
        return returnedInv;
    }
    
    
    protected static Random rand = new Random(System.currentTimeMillis());
    
    /**get a random object from the passed in ArrayList*/
    public static Object chooseRandom(ArrayList objects) {
        // Empty list gives null, so callers must handle having no service.
        if(objects.size() < 1) return null;
        
        // get a random index
        int index = rand.nextInt(objects.size());
        return objects.get(index);
    }
    
    /** 
    * get the first service from the passed in ArrayList whose remote
    * server name matches serverName, or null if there is none
    */
    public static Object chooseStub(ArrayList objects, String serverName) {
        Object _obj = null;
        
        int index = -1;
        for(int i=0; i < objects.size(); i++) {
            ClusterableService _svc = (ClusterableService)objects.get(i);
            if(_svc == null) {
                continue;
            }
            
            try {
                // Match ignores case; services that fail to report a name are skipped.
                if(serverName.equalsIgnoreCase(_svc.getRemoteServerName())) {
                    index = i;
                    break;
                }
            } catch(RemoteException re) {}
        }

        if(index >= 0) {
            _obj = objects.get(index);
        }
        return _obj;
    }

    /**
    *get a random object from the passed in ArrayList, don't
    * include any entry equal to excluded Object
    */
    public static Object chooseRandom(ArrayList objects, Object exclude) {
        Object result = null;
        boolean contained = false;
        // The list is briefly changed in place and the excluded entry is put back at the end, so
        // order changes and concurrent readers can see it missing.
        if(objects.contains(exclude)) {
            objects.remove(exclude);
            contained = true;
        }
        
        result = chooseRandom(objects);
        if(contained) objects.add(exclude);
        
        return result;
    }
    
    public static ClusterableService getPrefered() {
        ClusterableService service = null;
        // Always returns null; the broker looked up here is discarded.
        if(JRun.getServerName() != null && ClusterManager.PROCESS_CLUSTERED) {
            Properties props = new Properties();
            props.setProperty("jrun.naming.local", "true");
            try {
                ClusterableService broker = (ClusterableService)JndiSecurityHelper.getInitialContext(props).lookup("service/JRunRMIBroker");
            } catch(Exception nee) { }
        }
        return service;
    }
}
