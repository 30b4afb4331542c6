/*
 * Remote contract that clustered security-context caches call on each other to copy, bulk-load and
 * remove entries.
 */
package jrun.security;

import java.rmi.RemoteException;
import java.util.Collection;

import solberel.cluster.ClusterableService;

public interface SecurityContextCacheInterface extends ClusterableService {

    public SecurityContext get(Object key) throws RemoteException;
    public DatedSecurityContext getDatedContext(Object key) throws RemoteException;
    /**
     * Peers broadcast with NO_TIMEOUT; a null timeout falls back to the receiver's configured
     * userTimeout.
     */
    public void put(Object key, SecurityContext jrsc, Integer timeout) throws RemoteException;
    public void putAll(Collection ids) throws RemoteException;
    public void remove(Object key) throws RemoteException;

}
