package solberel.iiop;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

import solberel.cluster.ClusterableService;

/**
 * The remote interface of the IIOP tie that stands for an EJB proxy: the
 * clusterable service operations and those of the bean's home and object.
 */
public interface RMIIIOPProxy extends ClusterableService, EJBObject, EJBHome {

    /**
     * The EJB proxy that this tie stands for.
     */
    public Object getProxy() throws RemoteException;
}
