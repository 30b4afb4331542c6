package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Test bean: the remote interface of a CMP 1.1 entity bean. */
public interface Product extends EJBObject {
    /**
     * Every method is remote, so each declares RemoteException.
     */
    String getName() throws RemoteException;
    int getPrice() throws RemoteException;
    void setPrice(int price) throws RemoteException;
}
