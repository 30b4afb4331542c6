/*
 * RMI remote interface for running an EJB invocation against a named bean; besides RemoteException
 * it declares the EJB create, finder and remove exceptions and ApplicationExceptionWrapper, which
 * callers must handle.
 */
package jrun.ejb.invocation;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import jrun.ejb.ApplicationExceptionWrapper;
import jrun.ejb.EJBInvocation;

public interface RemoteInvocationProxy
    extends Remote {

    public EJBInvocation invoke (
        EJBInvocation invocation, 
        String        ejbName)
            throws 
                CreateException,
                EJBException,
                FinderException,
                RemoteException,
                RemoveException,
                ApplicationExceptionWrapper;
}
