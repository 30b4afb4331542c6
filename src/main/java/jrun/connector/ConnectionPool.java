package jrun.connector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;

import solberel.kernel.JRun;
import solberel.pool.LifeGuardThread;
import solberel.pool.ObjectPool;
import solberel.pool.PoolSkimmerThread;
import solberel.util.RB;

/**
 * Pool of JRunConnectionWrapper objects for one managed connection factory; reuse is decided by
 * the factory's matchManagedConnections over the idle connections.
 */
public class ConnectionPool extends ObjectPool
{
  private ResourceadapterMetaData resourceAdapterMetaData;
  private ManagedConnectionFactory mcf;
  private String name;

  public ConnectionPool(ManagedConnectionFactory mcf, String jndiName,
      ResourceadapterMetaData resourceAdapterMetaData,
      ManagedconnectionfactoryInstanceMetaData managedconnectionfactoryInstanceMetaData)
  {
    super(managedconnectionfactoryInstanceMetaData.getConnectionPoolMetaData());
    this.mcf = mcf;
    this.resourceAdapterMetaData = resourceAdapterMetaData;
    name = jndiName;
  }

  /**
   * Method init.
   * @param subj
   * @throws Exception
   */
  public void init(Subject subj) throws Exception
  {
    initLogger();

    // All initial objects are checked out before any is checked in; checking each one back in at
    // once would let the next checkOut match and reuse it, leaving one connection instead of the
    // configured number.
    if (metadata.getInitialObjects() > 0)
    {
      if (getLogger().isDebugEnabled())
      {
        getLogger().logDebug(
            RB.getString(this, "ObjectPool.creatingInitialObject",
                "" + metadata.getInitialObjects(), metadata.getName()));
      }

      // this is to make sure that all the initial objects are created
      // before check in, so that each is unique
      ArrayList initialObjects = new ArrayList();

      for (int i = 0; i < metadata.getInitialObjects() && (metadata.isMaximumSoft() || i < metadata.getMaximumSize()); i++)
      {
        initialObjects.add(checkOut(subj, null));
      }

      for (int i = 0; i < initialObjects.size(); i++)
      {
        checkIn(initialObjects.get(i));
      }

      if (getLogger().isDebugEnabled())
      {
        getLogger().logDebug(RB.getString(this, "ObjectPool.init"));
      }
    }

    // The skimmer needs both a frequency and an object timeout above zero; either at zero disables
    // idle expiry.
    if (metadata.getSkimmerFrequency() > 0 && metadata.getObjectTimeout() > 0)
    {
      if (getLogger().isDebugEnabled())
      {
        getLogger().logDebug(
            RB.getString(this, "ObjectPool.startedSkimmer",
                "" + metadata.getSkimmerFrequency()));
      }

      skimmer =
          new Thread(new PoolSkimmerThread(metadata.getSkimmerFrequency(),
              this), "conn-skimmer");
      // Both background threads are daemons so they never keep the JVM alive on their own.
      skimmer.setDaemon(true);
      skimmer.start();
    }
    else
    {
      if (getLogger().isDebugEnabled())
      {
        getLogger().logDebug(
            RB.getString(this, "ObjectPool.noSkimmer",
                "" + metadata.getSkimmerFrequency()));
      }
    }

    // The lifeguard runs only when a user timeout is set, to watch objects held checked out too
    // long.
    if (metadata.getUserTimeout() > 0)
    {
      if (getLogger().isDebugEnabled())
      {
        getLogger().logDebug(
            RB.getString(this, "ObjectPool.startedLifeguard",
                "" + metadata.getUserTimeout()));
      }

      lifeguard =
          new Thread(new LifeGuardThread(metadata.getUserTimeout(), this),
              "conn-lifeguard");
      lifeguard.setDaemon(true);
      lifeguard.start();
    }
    else
    {
      if (getLogger().isDebugEnabled())
      {
        getLogger().logDebug(RB.getString(this, "ObjectPool.noLifeguard"));
      }
    }
  }

  /**
   * Method create.
   * @return Object
   */
  @Override
  protected Object create()
  {
    // The no-argument form from ObjectPool is not used here; wrappers need a subject and request
    // info, which only the two-argument create supplies.
    return null;
  }

  /**
   * Method create.
   * @param subj
   * @param cxRequestInfo
   * @return Object
   */
  protected Object create(Subject subj, ConnectionRequestInfo cxRequestInfo)
      throws Exception
  {
    ManagedConnection mc = mcf.createManagedConnection(subj, cxRequestInfo);
    JRunConnectionWrapper wrap =
        JRunConnectionWrapperFactory.createJRunConnectionWrapper(mc, subj,
            cxRequestInfo, resourceAdapterMetaData);
    return wrap;
  }

  /**
   * Method getJRunManagedConnection.
   * @param thisSubject
   * @param cxRequestInfo
   * @return JRunConnectionWrapper
   */
  public JRunConnectionWrapper getJRunManagedConnection(Subject thisSubject,
      ConnectionRequestInfo cxRequestInfo)
  {
    return (JRunConnectionWrapper) requestObject(thisSubject, cxRequestInfo);
  }

  /**
   * Method requestObject.
   * @return Object
   */
  public Object requestObject(Subject subj, ConnectionRequestInfo cxRequestInfo)
  {
    // Any failure during checkOut, including adapter errors, is logged and turned into a null
    // result, so callers must handle null.
    try
    {
      return checkOut(subj, cxRequestInfo);
    }
    catch (Exception e)
    {
      JRun.getLogger().logError(e);
    }
    return null;
  }

  /**
   * Method checkOut.
   * @return Object
   */
  protected synchronized Object checkOut(Subject subj,
      ConnectionRequestInfo cxRequestInfo) throws Exception
  {
    while (true) {
    long now = System.currentTimeMillis();
    Object o = null;

    // matchManagedConnections works on the raw managed connections, so the match is mapped back to
    // its wrapper by identity.
    if (unlocked.size() > 0)
    {
      Set wrapSet = unlocked.keySet();
      Set connSet = new HashSet();
      Iterator iter = wrapSet.iterator();
      while (iter.hasNext())
      {
        connSet.add(((JRunConnectionWrapper) iter.next())
            .getManagedConnection());
      }
      ManagedConnection mc =
          mcf.matchManagedConnections(connSet, subj, cxRequestInfo);
      Iterator iter1 = wrapSet.iterator();
      while (iter1.hasNext())
      {
        JRunConnectionWrapper jcw = (JRunConnectionWrapper) iter1.next();
        // Identity comparison: only the exact instance returned by the factory counts as a match;
        // a null result matches nothing.
        if (mc == jcw.getManagedConnection())
        {
          o = jcw;
          break;
        }
      }
      if (o != null)
      {
        unlocked.remove(o);
        locked.put(o, new Long(now));
      }
    }

    // We have an existing connection that can be reused
    if (o != null)
    {
      JRun.getLogger().logDebug(
          RB.getString(ConnectionPool.class,
              "ConnectionPool.returnedExistingObject"));
      return o;
    }

    // count includes both checked-out and idle objects, so under a hard limit a full pool of idle
    // but unmatched connections has one idle connection replaced rather than a new one added.
    if (count < metadata.getMaximumSize())
    // Under the maximum limit, so we increase connections by creating a new one
    {
      o = create(subj, cxRequestInfo);

      locked.put(o, new Long(now));
      count++;
      JRun.getLogger().logDebug(
          RB.getString(ConnectionPool.class, "ConnectionPool.createdNewObject"));
      return o;
    }
    else if (metadata.isMaximumSoft())
    // Maxing out, but the limit is soft, so we create a new connection anyway
    {
      JRun.getLogger().logInfo(
          RB.getString(ConnectionPool.class,
              "ConnectionPool.softLimitReached"));

      o = create(subj, cxRequestInfo);

      locked.put(o, new Long(now));
      count++;
      return o;
    }
    else if (unlocked.size() > 0)
    // Maxing out, but an idle connection that did not match can be replaced by a new one
    {
      Object idle = unlocked.keySet().iterator().next();
      unlocked.remove(idle);
      count--;
      expire(idle);

      o = create(subj, cxRequestInfo);

      locked.put(o, new Long(now));
      count++;
      return o;
    }
    else
    // Maxing out, and can't create any more connections right now, so wait and try again in a bit
    {
      JRun.getLogger().logWarning(
          RB.getString(ConnectionPool.class,
              "ConnectionPool.hardLimitReached"));

      // Waits up to 3000 ms, or until notified, then retries; this is reached only when every
      // connection is checked out.
      wait(3000);
    }
    }
  }

  /**
   * Method returnObject.
   * @param o
   */
  @Override
  public void returnObject(Object o)
  {
    super.checkIn(o);
  }

  /**
   * Method validate.
   * @param o
   * @return boolean
   */
  @Override
  protected boolean validate(Object o)
  {
    // Any non-null object is considered valid; no liveness check is made on the connection.
    return (o != null);
  }

  /**
   * Method expire.
   * @param o
   */
  @Override
  protected void expire(Object o)
  {
    JRunConnectionWrapper wrap = (JRunConnectionWrapper) o;
    wrap.expire();
    o = null;
  }

  /**
   * Picks the wrapper class from the adapter's declared transaction support; the string must match
   * one of the three names exactly, case included.
   */
  public static class JRunConnectionWrapperFactory
  {
    public static JRunConnectionWrapper createJRunConnectionWrapper(
        ManagedConnection mc, Subject subj,
        ConnectionRequestInfo cxRequestInfo,
        ResourceadapterMetaData resourceAdapterMetaData) throws Exception
    {
      String transSupport = resourceAdapterMetaData.getTransactionSupport();
      if (transSupport.equals("NoTransaction"))
      {
        return new NoTxConnectionWrapper(mc, subj, cxRequestInfo);
      }
      else if (transSupport.equals("LocalTransaction"))
      {
        return new LocalTxConnectionWrapper(mc, subj, cxRequestInfo);
      }
      else if (transSupport.equals("XATransaction"))
      {
        return new XAConnectionWrapper(mc, subj, cxRequestInfo);
      }
      else
      {
        // Any other value, such as a misspelt or differently cased name, fails creation of every
        // connection for this adapter.
        throw new Exception(RB.getString(JRunConnectionWrapperFactory.class,
            "JRunConnectionWrapperFactory.unsupportedTxType", transSupport));
      }
    }
  }
}
