package solberel.persistence;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the test entity bean kept by the object store. */
public interface Note extends EJBObject {
    /**
     * The text given to create; as a remote call it declares RemoteException.
     */
    public String getText() throws RemoteException;
}
