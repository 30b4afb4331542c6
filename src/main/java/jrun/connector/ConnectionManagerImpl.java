/*
 * Hands out connection handles for one managed connection factory. It draws pooled wrappers from a
 * ConnectionPool that the constructor builds and fills, using a subject taken from the instance's
 * security metadata. Within a transaction, it reuses the wrapper recorded for the current Xid
 * while that wrapper is active and waiting for the transaction to close, so calls in one
 * transaction share a managed connection. The Xid-to-wrapper map is shared state, and
 * setConnInactive drops entries from it. The transaction manager has to be set before allocation,
 * because without it the current Xid is always null.
 */
package jrun.connector;

import java.io.Serializable;
import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;
import jrun.security.JRunSecurityManager;
import jrun.security.SimplePrincipal;

import solberel.logger.Logger;
import tyrex.tm.TyrexTransaction;
import solberel.util.RB;

public class ConnectionManagerImpl implements ConnectionManager,
    Serializable
{
  private ManagedconnectionfactoryInstanceMetaData
      managedconnectionfactoryInstanceMetaData;
  private ConnectionPool cpool = null;
  private TransactionManager tm = null;
  private JRunSecurityManager jsm = null;
  private Logger logger = null;
  private ManagedConnectionFactory myMcf = null;
  /**
   * Maps a transaction Xid to the wrapper last allocated in it, and every access synchronizes on
   * the map itself.
   */
  private HashMap activeConnList = new HashMap();

  /**
   * A failure while filling the pool is logged, not thrown, so the manager is still built; the
   * transaction and security managers arrive later through their setters.
   */
  public ConnectionManagerImpl(ManagedConnectionFactory mcf,
      ResourceadapterMetaData resourceAdapterMetaData,
      ManagedconnectionfactoryInstanceMetaData managedconnectionfactoryInstanceMetaData,
      Logger logger)
  {
    myMcf = mcf;
    this.managedconnectionfactoryInstanceMetaData =
        managedconnectionfactoryInstanceMetaData;
    this.logger = logger;

    cpool =
        new ConnectionPool(mcf,
            managedconnectionfactoryInstanceMetaData.getJNDIName(),
            resourceAdapterMetaData,
            managedconnectionfactoryInstanceMetaData);
    try
    {
      cpool.init(getSubject()); // use default subject
    }
    catch (Exception e)
    {
      logger.logError(RB.getString(ConnectionManagerImpl.class,
          "ConnectionManagerImpl.ErrorInitializingConnectionPool",
          managedconnectionfactoryInstanceMetaData.getJNDIName()), e);
    }
  }

  /**
   * Method allocateConnection.
   * @param mcf
   * @param cxRequestInfo
   * @return Object
   * @throws ResourceException
   */
  public Object allocateConnection(ManagedConnectionFactory mcf,
      ConnectionRequestInfo cxRequestInfo) throws ResourceException
  {
    // Only the factory this manager was built with may allocate, as judged by its equals method;
    // any other factory fails here.
    if (!myMcf.equals(mcf))
    {
      throw new ResourceException(
          managedconnectionfactoryInstanceMetaData.getJNDIName(),
          "ConnectionManagerImpl.WrongMCF");
    }

    Subject thisSubject = getSubject(); // use default subject

    // do we already have a conn in this tx?  if so, use it
    synchronized (activeConnList)
    {
      // getCurrentXid is null outside a transaction or when no transaction manager is set, and
      // HashMap accepts a null key, so a wrapper stored under null can be found here too.
      if (activeConnList.containsKey(getCurrentXid()))
      {
        JRunConnectionWrapper jWrap =
            (JRunConnectionWrapper) activeConnList.get(getCurrentXid());
        // A wrapper that is inactive or not waiting for its transaction to close is skipped, and
        // the fresh wrapper checked out below replaces its entry if both have the same Xid.
        if (jWrap.isActive() && jWrap.isWaitForTxClose())
        {
          ManagedConnection mc = jWrap.getManagedConnection();
          // Returns a new handle on the shared managed connection rather than the wrapper's own
          // handle.
          return mc.getConnection(thisSubject, cxRequestInfo);
        }
      }
    }

    // jrcw associates itself (passed in init call) with this connection manager
    JRunConnectionWrapper jrcw =
        cpool.getJRunManagedConnection(thisSubject, cxRequestInfo);
    jrcw.init(this, logger);
    synchronized (activeConnList)
    {
      // Keyed by the wrapper's own associated Xid, not by getCurrentXid, so the lookup above finds
      // it only when the two agree.
      activeConnList.put(jrcw.getAssociatedXid(), jrcw);
    }
    return jrcw.getConnectionHandle();
  }

  private Subject getSubject()
  {
    Subject sub = new Subject();
    String username = null;
    String password = null;

    if (managedconnectionfactoryInstanceMetaData.getSecurityInfoMetaData() != null)
    {
      username =
          managedconnectionfactoryInstanceMetaData.getSecurityInfoMetaData()
              .getUserName();
      password =
          managedconnectionfactoryInstanceMetaData.getSecurityInfoMetaData()
              .getPassword();
    }

    // An empty user name counts as no credentials and yields a null subject rather than an empty
    // one. A user name with a null password gets an empty password.
    if (username != null && username.length() > 0)
    {
      sub.getPrincipals().add(new SimplePrincipal(username));
      PasswordCredential pc =
          new PasswordCredential(username,
              password == null ? new char[0] : password.toCharArray());
      // Tying the credential to this factory lets the factory tell credentials meant for it apart
      // from others in the subject.
      pc.setManagedConnectionFactory(myMcf);
      sub.getPrivateCredentials().add(pc);
      return sub;
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the transactionManager.
   * @return TransactionManager
   */
  public final TransactionManager getTransactionManager()
  {
    return tm;
  }

  /**
   * Returns our security manager.
   * @return JRunSecurityManager
   */
  public final JRunSecurityManager getSecurityManager()
  {
    return jsm;
  }

  /**
   * Sets the transactionManager.
   * @param txm The transactionManager to set
   */
  public final void setTransactionManager(TransactionManager txm)
  {
    tm = txm;
  }

  /**
   * Sets the securityManager.
   * @param jrsm The securityManager to set
   */
  public final void setSecurityManager(JRunSecurityManager jrsm)
  {
    jsm = jrsm;
  }

  /**
   * Method getJndiName.
   * @return String
   */
  public String getJndiName()
  {
    return managedconnectionfactoryInstanceMetaData.getJNDIName();
  }

  /**
   * Method getCpool.
   * @return ConnectionPool
   */
  public ConnectionPool getCpool()
  {
    return cpool;
  }

  public Xid getCurrentXid()
  {
    Xid xid = null;

    try
    {
      // Any failure is swallowed and leaves xid null, including a null transaction manager or a
      // transaction that is not a TyrexTransaction.
      TyrexTransaction tx = 
        (TyrexTransaction) getTransactionManager().getTransaction();
      if (tx != null) xid = tx.getXid();
    }
    catch (Exception e)
    {
    }

    return xid;
  }

  public void setConnInactive(JRunConnectionWrapper jrcw)
  {
    synchronized (activeConnList)
    {
      // Removes whatever is stored under this wrapper's Xid, so the next allocation in that
      // transaction checks out from the pool again.
      activeConnList.remove(jrcw.getAssociatedXid());
    }
  }

}
