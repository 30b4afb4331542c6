package jrun.transaction;

import java.rmi.RemoteException;

import javax.transaction.xa.Xid;

import solberel.cluster.ClusterableService;

/**
 * <p>Remote interface implemented by the TransactionContextCache.
 */
public interface TransactionContextCacheRemote extends ClusterableService
{
  /**
   * Gets a transaction context.
   *
   * @throws java.rmi.RemoteException
   */
  public TransactionContext get(Xid xid)
    throws RemoteException;

  /**
   * Puts a transaction context into the Cache.
   *
   * @throws java.rmi.RemoteException
   *
   */
  public void put(TransactionContext transCtx)
    throws RemoteException;

  /**
   * Remove the transaction from the CacheService
   * table.
   *
   * @throws java.rmi.RemoteException
   */
  public void remove(Xid xid) throws RemoteException;

  /**
   * Updates the transaction context.
   *
   * @throws java.rmi.RemoteException
   */
  public void update(Xid xid, int status) throws RemoteException;

  /**
   * Enlists a server in the transaction context.
   *
   * @throws java.rmi.RemoteException
   */
  public void enlist(Xid xid, String name) throws RemoteException;
}
