package jrun.ejb.beans;

import javax.ejb.EJBLocalObject;

/** Test bean: the local interface of the stateless session bean. */
public interface HelloLocal extends EJBLocalObject {
    /**
     * A local call: no RemoteException, and arguments are passed by reference.
     */
    String hello(String name);
}
