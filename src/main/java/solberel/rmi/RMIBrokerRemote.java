package solberel.rmi;

import java.rmi.RemoteException;

import solberel.cluster.ClusterableService;

/**
 * The remote view of the RMI broker: the one exported object through
 * which remote invocations reach the invokers of this server.
 */
public interface RMIBrokerRemote extends ClusterableService {

    /**
     * The system indexes the broker's invoker classes; only 1 has one.
     */
    public Object getInvoker(int system) throws RemoteException;
}
