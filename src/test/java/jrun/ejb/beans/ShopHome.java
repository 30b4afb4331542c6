package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Test bean: the remote home of the facade. */
public interface ShopHome extends EJBHome {
    /**
     * Stateless session, so create takes no arguments.
     */
    Shop create() throws CreateException, RemoteException;
}
