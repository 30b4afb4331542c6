package solberel.rmi;

import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;

/**
 * The algorithm of services that are not clustered: every invocation goes
 * to the first known service.
 */
public class InvocationAlgorithm extends ClusterAlgorithm {

    public ClusterableService selectService(ArrayList services) throws RemoteException {
        // An empty or missing list gives null rather than an exception.
        if (services == null || services.size() < 1) {
            return null;
        }
        // Always index 0, so the order of the list alone picks the target.
        return (ClusterableService)services.get(0);
    }
}
