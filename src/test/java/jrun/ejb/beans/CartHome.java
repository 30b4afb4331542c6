package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Test bean: the remote home of the stateful session bean. */
public interface CartHome extends EJBHome {
    /**
     * The owner is kept for the life of the session and returned by owner().
     */
    Cart create(String owner) throws CreateException, RemoteException;
}
