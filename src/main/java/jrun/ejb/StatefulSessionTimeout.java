package jrun.ejb;

import javax.ejb.SessionBean;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.operations.Operations;

import solberel.util.RB;

/**
 * Runnable scheduled for each stateful instance; when it fires it removes that instance, from
 * memory if cached and otherwise from passivated storage.
 */
public class StatefulSessionTimeout implements java.lang.Runnable {
  private Object id;
  private StatefulSessionContainer bc;
  
  /**
   * Constructor.  The <code>id</code> is the id of the object to timeout.
   * The <code>statefulSessionContainer</code> is the session container in which that object resides.
   */
  public StatefulSessionTimeout(Object id, StatefulSessionContainer statefulSessionContainer) {
    // A null id is rejected at once because it is the lookup key for both the cache and the
    // persistence manager.
    if (id == null) {
      throw new IllegalArgumentException(RB.getString(this, "StatefulSessionTimeout.NullKey"));
    }
    this.id = id;
    this.bc = statefulSessionContainer;
  }
  
  /**
   * When time expires, remove instance identified by this pair.
   */
  public void run() {
    // Pull the instance iff it's still in the cache.
    bc.incrementTimeout();
    // The timeout metric is bumped before the lookup, so it counts even when the instance is
    // already gone.
    Instance instance = bc.getInstanceCache().get(this.id);
    if (instance != null) {
      // Instance is currently in cache, so call ejbRemove.
      ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(bc.getClassLoader());
        SessionBean enterpriseBean = (SessionBean)instance.getEnterpriseBean();
        EJBMetaData metaData = bc.getEJBMetaData();

        byte originalTransactionAttribute = metaData.getMethodTransactionType("ejbRemove", new Class[0], true);
        instance.setOperation(Operations.EJB_REMOVE, originalTransactionAttribute);
        enterpriseBean.ejbRemove();
      } catch(Exception ex) {
          String message = RB.getString(this, "StatefulSessionTimeout.EJBRemoveException");
            bc.getLogger().logError(message, ex);
      } finally {
        Thread.currentThread().setContextClassLoader(originalLoader);
        instance.unsetOperation();
      }
      bc.getInstanceCache().remove(this.id);
      bc.decrementActive();
    } else {
      // otherwise it is not in the cache, which means it has already
      // been passivated to disk, so delete it from the disk.
      try {
        // An instance missing from the cache is assumed passivated; a failure here is logged, and
        // the passive count is then left unchanged.
        bc.getStatefulSessionPersistenceManager().remove(this.id);
        bc.decrementPassive();
      } catch (Exception ex) {
        String message = RB.getString(this, "StatefulSessionTimeout.PersistenceRemoveFailed");
          bc.getLogger().logError(message, ex);
      }
    }
  }
}
