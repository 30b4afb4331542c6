package jrun.ejb.beans;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

/** Test bean: the remote interface of a stateful session bean. */
public interface Cart extends EJBObject {
    void add(String item) throws RemoteException;
    List items() throws RemoteException;
    String owner() throws RemoteException;
    /**
     * Counts passivations of every cart, not just this one.
     */
    int passivations() throws RemoteException;
}
