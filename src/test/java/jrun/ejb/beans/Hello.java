/*
 * Remote interface of the stateless session bean; every method declares RemoteException because
 * calls go through a remote object.
 */
package jrun.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Test bean: the remote interface of a stateless session bean. */
public interface Hello extends EJBObject {
    String hello(String name) throws RemoteException;
    String caller() throws RemoteException;
    String secret() throws RemoteException;
    String secretAs() throws RemoteException;
    /**
     * The flag picks between the declared HelloException and an undeclared runtime exception.
     */
    void fail(boolean declared) throws HelloException, RemoteException;
    String mandatory() throws RemoteException;
    boolean outsideTransaction() throws RemoteException;
    int instances() throws RemoteException;
}
