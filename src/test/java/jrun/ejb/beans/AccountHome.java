package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/** Test bean: the remote home of the bean-managed entity bean. */
public interface AccountHome extends EJBHome {
    Account create(String id, int balance) throws CreateException, RemoteException;
    /**
     * An id that is not stored gives ObjectNotFoundException.
     */
    Account findByPrimaryKey(String id) throws FinderException, RemoteException;
}
