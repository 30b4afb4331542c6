package jrun.ea;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Home of the test enterprise application's session bean. */
public interface GreeterHome extends EJBHome {
    /**
     * Matches the bean's no-argument ejbCreate; each call returns a remote reference.
     */
    public Greeter create() throws CreateException, RemoteException;
}
