/*
 * Holds active entity instances by identity in two structures changed together under the cache
 * lock: a list of ids in order of use and a map from id to instance. get moves an id to the tail
 * and marks its instance in use. Within an active or rollback-marked transaction, get also ties
 * the instance to that transaction unless a different live transaction holds it. run fires every
 * interval seconds and reschedules itself. While the cache is over its maximum size, run
 * passivates and pools instances from the least recently used end, skipping any that are in use or
 * tied to a transaction.
 */
package jrun.ejb.cache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ejb.EJBException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntitySynchronization;
import jrun.ejb.Instance;
import jrun.ejb.InstanceCache;

import solberel.kernel.ServiceAdapter;
import tyrex.tm.TyrexTransaction;
import tyrex.tm.TyrexTransactionManager;
import solberel.util.RB;
import solberel.util.Trace;

public class EntityInstanceCache
   extends ServiceAdapter
   implements InstanceCache, Runnable
{
   // Attributes ----------------------------------------------------

   private List list;
   /**
    * Maps each id to its instance; insert, remove and run change this map and the list together.
    */
   private Map map;
   /**
    * Only run acts on this limit, and only while the map holds more entries than it; get and
    * insert never refuse an entry.
    */
   private int maximumSize;
   /**
    * Pause between runs, multiplied by 1000 because scheduling takes milliseconds.
    */
   private int interval = 10; // seconds

   private EntityContainer entityContainer;

   // Constructors --------------------------------------------------

   public EntityInstanceCache(EntityContainer entityContainer, int maximumSize)
   {
      this.entityContainer = entityContainer;
      this.maximumSize = maximumSize;
      list = new ArrayList();
      map = new HashMap();
      try
      {
         // Queues the first run; each run then queues the next. A scheduling failure here is only
         // logged, and no run is queued by this constructor.
         scheduleRunnable(this, interval * 1000);//schedule every 10 secs
      }
      catch(Exception exception)
      {
         if(getLogger().isErrorEnabled())
         {
            String message = RB.getString(this, "InstanceCache.ScheduleFailed");
            getLogger().logError(message, exception);
         }
      }
   }

   public int getMaximumSize()
      { return maximumSize; }
   public void setMaximumSize(int maximumSize)
      { this.maximumSize = maximumSize; }

   // InstanceCache implementation ---------------------------------

   public Instance get (Object id)
   {
      if (Trace.ejb)
         Trace.trace("EntityInstanceCache.get: id = " + id + ", container = " + entityContainer.getName());
      if(id == null)
         throw new IllegalArgumentException(RB.getString(this, "InstanceCache.NullKey"));
      Instance result = null;
      synchronized (this)
      {
         // indexOf compares with equals, so ids need equals and hashCode that agree for list and
         // map to find the same entry.
         int i = list.indexOf(id);
         if (i >= 0)
         {
            int size = list.size();
            if (i != size)
            {
               list.remove(i);
               list.add(id);
            }
            result = (Instance) map.get(id);
            // Marked in use under the cache lock so that run cannot evict it before it is returned.
            if (result != null)
               result.setInUse(true);
         }
      }
      if (result != null)
      {
         // Locking the instance keeps concurrent get calls from deciding its transaction binding
         // at the same time.
         synchronized (result)
         {
            // Update state (needed)
            result.setInUse(true);

            try
            {
               // registerSynchronization on the instance
               // if a transaction is active. We need to
               // avoid passivation of an instance in use
               // within a transaction until the transaction
               // completes. 
               TyrexTransactionManager transactionManager =
                  (TyrexTransactionManager) entityContainer.getTransactionManager();
               // The transaction bound to the calling thread; with none, or one that is not active
               // or marked for rollback, the instance is returned without a synchronization.
               Transaction transaction = transactionManager.getTransaction();

               if (transaction != null && (transaction.getStatus() == Status.STATUS_ACTIVE || transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK))
               {
                  // Get the current transaction's Xid.
                  // If the instance is synchronized with a different transaction, 
                  // check whether the transaction is still active or not. 
                  // If the transaction is active, DO NOT allow activation of the 
                  // needed instance. Return null
                  Xid xid =  ((TyrexTransaction)transaction).getXid();
 
                  // For example, if an instance tied to T1 is requested under T2, it is refused
                  // while T1 is still active or marked for rollback; if T1 has ended or the
                  // manager no longer knows it, the instance passes to T2.
                  if (result.getXid() != null && !result.getXid().equals(xid))
                  {
                     Transaction currentTx = transactionManager.getTransaction(result.getXid());
                     if (currentTx != null && (currentTx.getStatus() == Status.STATUS_ACTIVE || currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK))
                     {
                        result = null;
                     }
                  }

                  if (result != null)
                  {
                     // Recording the xid makes run skip this instance for as long as the xid is
                     // set.
                     EntitySynchronization synch = 
                        new EntitySynchronization(result);
                     transaction.registerSynchronization(synch);
                     result.setXid(xid);
                  }
               }
            }
            catch (SystemException se)
            {
               // Transaction errors are only logged, and the instance is still returned.
               entityContainer.getLogger().logError(se);
            }
            catch (RollbackException re)
            {
               entityContainer.getLogger().logError(re);
            }
         }
      }
      return result;
   }

   public void insert (Object id, Instance value)
    throws EJBException, RemoteException
   {
      if (Trace.ejb)
         Trace.trace("EntityInstanceCache.insert: id = " + id + ", container = " + entityContainer.getName());

      // An id already present stays mapped to its first instance, without error, but the passed
      // value is still marked in use.
      if (id == null)
         throw new IllegalArgumentException(RB.getString(this, "InstanceCache.NullKey"));

      if (value == null)
         throw new IllegalArgumentException(RB.getString(this, "InstanceCache.NullValue"));

      synchronized(this)
      {
         if (map.get(id) == null)
         {
            map.put(id, value);
            list.add(id);
         }
      }
      
      // update state (needed)
      value.setInUse (true);
   }

   /**
    * Each eviction passivates the instance through the container's persistence manager, clears its
    * in-use flag and hands it to the container pool. The cache lock is held for the whole pass, so
    * get, insert and remove wait until it ends.
    */
   public void run()
   {
      try
      {
         synchronized(this)
         {
            // The size test is rechecked on each step. For example, with a maximum of 100 and 103
            // entries, the pass stops once three instances have been evicted.
            for(int i=0;i< map.size() && map.size() > maximumSize ;i++)
            {
               Object id = list.get(i);
               EntityInstance instance = (EntityInstance)map.get(id);
               //only passivate if not in use and not in a tx 
               if (instance.isInUse() || instance.getXid() != null)
                  continue;
                             
               list.remove(i);
               map.remove(id);
              
               //passivate via PersistenceManager
               entityContainer.getEntityPersistenceManager().passivate(instance);    
               instance.setInUse (false);
               entityContainer.getInstancePool().pool(instance);
            }
         }
      }
      finally
      {
         try
         {
            // Rescheduled in finally so an exception from passivation or pooling does not end
            // future runs.
            scheduleRunnable(this, interval * 1000);//schedule every 10 secs
         }
         catch(Exception exception)
         {
            if(getLogger().isErrorEnabled())
            {
               String message = RB.getString(this, "InstanceCache.ScheduleFailed");
               getLogger().logError(message, exception);
            }
         }
      }
   }//run

 
   /**
    * The id leaves the list before the map is checked, so an unknown id throws
    * NoSuchElementException with neither structure changed. Unlike run, this pools the instance
    * without passivating it, whatever its in-use state.
    */
   public void remove (Object id) throws NoSuchElementException
   {
      if (Trace.ejb)
         Trace.trace("EntityInstanceCache.remove: id = " + id + ", container = " + entityContainer.getName());

      synchronized(this)   
      {
         list.remove(id);
         
         Instance instance = (Instance)map.get(id);

         if (instance == null)
            throw new NoSuchElementException();
      
         map.remove(id);
      	
         entityContainer.getInstancePool().pool(instance);
      }
   }    
}
