/*
 * Keeps a table of cluster transaction contexts keyed by Xid and drives the local transaction
 * manager from changes to it, through a ClusterTransactionHelper built on the given domain. put
 * stores a context and recreates the transaction locally when another server originated it. update
 * changes the stored status and commits or rolls back locally. remove drops the entry and forgets
 * the transaction unless this server is enlisted. enlist records a server name in a stored
 * context. Stored contexts must be TransactionContextImpl instances, because remove, update and
 * enlist cast to that type.
 */
package jrun.transaction;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.transaction.SystemException;
import javax.transaction.xa.Xid;

import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.ClusterableServiceAdapterMBean;
import solberel.tyrex.tm.impl.ClusterTransactionHelper;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;
import solberel.util.Trace;

/**
 *
 * The cacheing service serves as sort of registry where
 * the Transaction Contexts are stored while there are
 * transactional work going on.
 *
 */
public class TransactionContextCacheImpl extends ClusterableServiceAdapter implements
    TransactionContextCacheRemote, ClusterableServiceAdapterMBean
{
  public static String OBJECT_NAME = "TransactionContextCacheImpl";  

  /**
   * Maps Xid to TransactionContext. Hashtable rejects null keys, so get, remove, update or enlist
   * with a null Xid throws NullPointerException.
   */
  private Hashtable m_cache;

  // The transaction domain needed to reach the transaction manager
  private TransactionDomainImpl m_domain        = null;
  /**
   * Performs the local create, commit, rollback and forget calls for cached transactions, always
   * against the domain given to the constructor.
   */
  private ClusterTransactionHelper m_helper     = null;

  // Serializes status updates so commit and rollback cannot run at the same time
  private Object m_lock = new Object();

  /**
   * Creates a new cache object.
   */
  public TransactionContextCacheImpl(TransactionDomainImpl domain)
  {
    super();
    m_domain     = domain;
    m_cache      = new Hashtable();
    m_helper     = new ClusterTransactionHelper(m_domain);
    setBindToJNDI(true);
  }

  public TransactionContext get(Xid xid) throws RemoteException
  {
    // Returns null when no context is stored for the Xid; the lookup takes no lock beyond the
    // Hashtable's own.
    return (TransactionContext) m_cache.get(xid);
  }


  /**
   * Start this service.
   */
  public void start() throws Exception
  {
    super.start();
    // The status field is set only after super.start() returns, so a start that throws leaves the
    // status unchanged.
    status = 3;
  }


  /**
   * Stop this service.
   */
  public void stop() throws Exception
  {
    super.stop();
    // As in start, the status changes only if super.stop() completes without throwing.
    status = 5;
  }

  public void put(TransactionContext transCtx) throws RemoteException
  {
    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Entering  TransactionContextCacheImpl.put(xid=" +
        (transCtx != null ? transCtx.getXid() : null) + ").");

    // A null context, or one whose Xid is null, is ignored without error and without the leaving
    // trace.
    if ((transCtx != null) && (transCtx.getXid() != null))
    {
      // The entry is stored before the local transaction is created, so it stays cached even when
      // creation fails and a RemoteException is thrown.
      m_cache.put(transCtx.getXid(), transCtx);
      try
      {
        // If this server did not originate the transaction, recreate it locally.
        if (!this.getServerName().equals(transCtx.getTransactionOriginator()))
        {
          if (Trace.clustertrn)
            Trace.trace("                   CLUSTER_TRN: TransactionContextCacheImpl.put(xid=" +
              transCtx.getXid() + "). Calling m_helper.createLocalTransaction().");
          m_helper.createLocalTransaction(transCtx);
        }
      }
      catch(SystemException se)
      {
        Trace.trace("      CLUSTER_TRN: Exception in TransactionContextCacheImpl.put(xid=" +
          transCtx.getXid() + ").");
        se.printStackTrace();
        // The SystemException is printed but not attached as the cause; callers see only the
        // resource message.
        throw new RemoteException(RB.getString(this,
          "TransactionContextCacheRemote.FailToRecreateLoaclTransaction"));
      }
      if (Trace.clustertrn)
        Trace.trace("      CLUSTER_TRN: Leaving TransactionContextCacheImpl.put(xid=" + transCtx.getXid() + ").");
    }
  }

  public void remove(Xid xid) throws RemoteException
  {
    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Entering  TransactionContextCacheImpl.remove(xid=" + xid + ").");

    // Removing first means a concurrent get for this Xid already returns null while forget runs.
    // An unknown Xid yields null, and nothing else happens.
    TransactionContextImpl _ctx = (TransactionContextImpl) m_cache.remove(xid);

    // Unless this server is enlisted in the transaction, forget it in the local TM.
    if ((_ctx != null) && (!_ctx.isServerEnlisted(getServerName())))
    {
      if (Trace.clustertrn)
        Trace.trace("      CLUSTER_TRN: TransactionContextCacheImpl.remove(xid=" + xid + "). Calling m_helper.forget()");
      m_helper.forget(_ctx.getXid());
      if (Trace.clustertrn)
        Trace.trace("      CLUSTER_TRN: TransactionContextCacheImpl.remove(xid=" + xid + "). Done with m_helper.forget()");
    }

    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Leaving  TransactionContextCacheImpl.remove(xid=" + xid + ").");
  }


  public void update(Xid xid, int status) throws RemoteException
  {
    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Entering  TransactionContextCacheImpl.update(xid=" + xid + ").");

    TransactionContextImpl _ctx = null;

    // We need to be sure that we do not get a commit and a
    // rollback at the same time, to prevent this I sync.
    synchronized (m_lock)
    {
      _ctx = (TransactionContextImpl) m_cache.get(xid);
      // Repeating the stored status does nothing. For example, a second update(x, CLUSTER_COMMIT)
      // finds m_status already equal and skips the commit. A retry after a failed commit is
      // skipped too, because the status is written before the helper call.
      if (_ctx != null && _ctx.m_status != status)
      {
        _ctx.m_status = status;

        // Tell my own TransactionManager to commit or
        // rollback this particular transaction...
        switch (status)
        {
          case ClusterTransactionStatus.CLUSTER_COMMIT:
            try
            {
              if (Trace.clustertrn)
                Trace.trace("      CLUSTER_TRN: TransactionContextCacheImpl.update(xid=" + xid + "). Calling m_helper.commit()");
              m_helper.commit(xid);
              if (Trace.clustertrn)
                Trace.trace("      CLUSTER_TRN: TransactionContextCacheImpl.update(xid=" + xid + "). Done with m_helper.commit()");
            }
            catch(Exception ex)
            {
              if (Trace.clustertrn)
              {
                Trace.trace("Exception: "+ex.getMessage());
                ex.printStackTrace();
              }
              // Any exception from commit is wrapped with the Xid and server name in the message,
              // and it is kept as the cause.
              RemoteException re = new RemoteException(
                    RB.getString(this, "TransactionContextCacheRemote.FailToCommit",
                          xid.toString(), getServerName()), ex);
              throw re;

            }
            break;

          case ClusterTransactionStatus.CLUSTER_ROLL_BACK:
            try
            {
              if (Trace.clustertrn)
                Trace.trace("      CLUSTER_TRN: TransactionContextCacheImpl.update(xid=" + xid + "). Calling m_helper.rollback()");
              m_helper.rollback(xid);
              if (Trace.clustertrn)
                Trace.trace("      CLUSTER_TRN: TransactionContextCacheImpl.update(xid=" + xid + "). Done with m_helper.rollback()");
            }
            catch(SystemException se)
            {
              if (Trace.clustertrn)
              {
                Trace.trace("Exception in TransactionContextCacheImpl.update(xid="+xid+")");
                se.printStackTrace();
              }
              // Only a SystemException is wrapped in this branch, whereas the commit branch wraps
              // any Exception.
              RemoteException re = new RemoteException(
                    RB.getString(this, "TransactionContextCacheRemote.FailToSetRollbackOnly",
                          xid.toString(), getServerName()), se);
              throw re;
            }
            break;

          // Any other status value is stored on the context but triggers no local transaction
          // call.
          default:
            break;
        }
      }
    }

    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Leaving  TransactionContextCacheImpl.update(xid=" + xid + ").");
  }


  public void enlist(Xid xid, String name) throws RemoteException
  {
    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Entering  TransactionContextCacheImpl.enlist(xid=" + xid + ").");

    TransactionContextImpl _ctx = null;
    // Locking the Hashtable's own monitor makes the lookup, the membership check and the add a
    // single step for concurrent enlist calls, so the same name cannot be added twice.
    synchronized(m_cache)
    {
      // When no context exists the name is dropped silently, and a name already listed is not
      // added again.
      _ctx = (TransactionContextImpl)m_cache.get(xid);

    // A context does not always exist
    if((_ctx != null) && !_ctx.isServerEnlisted(name))
      _ctx.m_enlistedServers.add(name);
    }

    if (Trace.clustertrn)
      Trace.trace("      CLUSTER_TRN: Leaving  TransactionContextCacheImpl.enlist(xid=" + xid + ").");
  }
}
