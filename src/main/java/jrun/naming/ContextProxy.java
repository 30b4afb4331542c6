/*
 * Remote interface for naming operations on a server-side context. Each naming call takes a Name
 * plus a trailing seed object and may fail with RemoteException. Because it extends
 * ClusterableService, any implementor, including the stub in this package, also carries the
 * cluster methods.
 */
package jrun.naming;

import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.util.Collection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

import solberel.cluster.ClusterableService;

public interface ContextProxy extends ClusterableService {

    /**
     * The stub resolves bind and rebind with exactly these four parameter types, in this order.
     */
    public void bind(Name name, Object remoteObject, String class_url, Object seed)
            throws NamingException, RemoteException;

    public void rebind(Name name, Object remoteObject, String class_url, Object seed)
            throws NamingException, RemoteException;

    public void unbind(Name name, Object seed) throws NamingException, RemoteException;

    public Object lookup(Name name, Object seed) throws NamingException, RemoteException;

    public Collection list(Name name, Object seed) throws NamingException, RemoteException;

    public Collection listBindings(Name name, Object seed) throws NamingException,
            RemoteException;

    public Context createSubcontext(Name name, Hashtable environment, Object seed)
            throws NamingException, RemoteException;

    public String getIIOPProviderURL() throws RemoteException;

    public VMID getVMID() throws RemoteException;
}
