package jrun.ea;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the test enterprise application's session bean. */
public interface Greeter extends EJBObject {
    /**
     * A remote call: a failure in the server or on the way back arrives as RemoteException.
     */
    public String greet(String name) throws RemoteException;
}
