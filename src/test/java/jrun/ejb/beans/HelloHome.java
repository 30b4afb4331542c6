package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Test bean: the remote home of the stateless session bean. */
public interface HelloHome extends EJBHome {
    /**
     * Each proxy created here may be served by any pooled instance.
     */
    Hello create() throws CreateException, RemoteException;
}
