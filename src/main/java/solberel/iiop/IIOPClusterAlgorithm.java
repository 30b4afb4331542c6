package solberel.iiop;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.rmi.PortableRemoteObject;

import solberel.cluster.ClusterableService;
import solberel.rmi.InvocationAlgorithm;

/**
 * This is the ClusterAlgorithm for IIOP calls. It always
 * selects the first service in the list.
 */
public class IIOPClusterAlgorithm extends InvocationAlgorithm
{
    public ClusterableService selectService(ArrayList services) throws RemoteException
    {
        // Throws IndexOutOfBoundsException if the list is empty.
        Object service = services.get(0);
        return (ClusterableService)PortableRemoteObject.narrow(service, ClusterableService.class);
    }
}
