package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Test bean: the remote interface of a bean-managed entity bean. */
public interface Account extends EJBObject {
    /**
     * Returns the balance after the deposit.
     */
    int deposit(int amount) throws RemoteException;
    int balance() throws RemoteException;
}
