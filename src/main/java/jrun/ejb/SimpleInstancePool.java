package jrun.ejb;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * Pool of bare bean instances for one container; it reschedules itself as a runnable so that the
 * pool size is trimmed or primed every interval seconds.
 */
public class SimpleInstancePool extends ServiceAdapter implements InstancePool, Runnable {
                                                 
  // Storage data structure for the pool of instances.
  List pool = new ArrayList();
  
  // Maximum number of empty instances that can exist in the pool for a
  // container.
  int maxSize = 2;
  
  // Minimum number of empty instances that must remain pooled for a 
  // container.
  int minSize = 0;
  
  // Frequency, in seconds, to check pool size.
  int interval = 10;

  private EJBContainer ejbContainer;

  /**
   *Constructor that retains <bb><code>ejbcontainer</code></bb> reference.
   */
  public SimpleInstancePool(EJBContainer ejbContainer) { 
    this.ejbContainer = ejbContainer;   
    try {
      // The interval is in seconds, so it is converted to milliseconds; 10 gives a first check
      // after 10000 ms. A scheduling failure is only logged, so the pool then never resizes
      // itself.
      scheduleRunnable(this, interval * 1000);
    } catch (Exception ex) {
      if (getLogger().isErrorEnabled()) {
        String text = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
        getLogger().logError(text, ex);
      }           
    }
  }
  
  public EJBContainer getEJBContainer() {
    return ejbContainer;
  }
  
  /**
   *Constructor                                                                      
   */  
  public SimpleInstancePool() {
    try {
      // This constructor leaves ejbContainer null, so setMaxSize, setMinSize, get and pool would
      // fail on it, and run finds no container and stops checking.
      scheduleRunnable(this, interval * 1000);
    } catch (Exception ex) {
      if (getLogger().isErrorEnabled()) {
        String text = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
        getLogger().logError(text, ex);
      }           
    }
  }
  
  /**
  * Gets the maximum pool size for a container.
  *
  * @return max pool size for a container.                                         
  */
  public int getMaxSize() {
    return maxSize;
  }

  /**
  * Gets the minimum pool size for a container.
  *
  * @return min pool size for a container                                         
  */
  public int getMinSize() {
    return minSize;
  }
  
  /**
  * Sets the maximum pool size for a container.
  *
  * @param i, maximum pool size for a container                                          
  */
  public void setMaxSize(int i) {
    // When pooling is disabled the limit is forced to 0, so run() drains any pooled instances
    // whatever size was asked for.
    if (ejbContainer.getEJBMetaData().isInstancePoolEnabled()) 
      maxSize = i;
    else 
      maxSize = 0;
  }
  
  /**
  * Sets the minimum pool size for a container.
  *
  * @param i, minimum pool size for a container                                          
  */
  
  public void setMinSize(int i) {
    // When pooling is disabled the minimum is forced to 0, so run() never primes the pool.
    if (ejbContainer.getEJBMetaData().isInstancePoolEnabled()) 
      minSize = i;
    else 
      minSize = 0;        
  }

  /**
  *This method removes the first instance in the pool for the container in
  *which this pool is running. 
  *If all instances are removed, the container is responsible for 
  *creating a new one.
  *
  * @return Instance, if one exists.  null, of not.
  */
  public Instance get() {
    Instance instance = null;
    // The size is read unlocked as a cheap early exit and checked again under the lock, since
    // another thread may take the last instance in between.
    if (pool.size() > 0 && ejbContainer.getEJBMetaData().isInstancePoolEnabled()) {
      synchronized (this) {
        try {
          // recheck size of pool
          if (pool.size() > 0) {
            instance = (Instance)pool.remove(0);
            // The container's pool counter is kept in step with every removal from the list.
            ejbContainer.decrementPool();
          }
              } catch (Exception ex) {
              ex.printStackTrace();
              }
      }
    }
    return instance;
  }
  
  /**
  *This method adds an Instance to the pool.
  *
  * @param instance, a "bare instance, without sate (context,
  * enterprise Java Bean)."
  * @exception IllegalArgumentException, if instance to pool is null.
  */
  public void pool(Instance instance) {
    if (ejbContainer.getEJBMetaData().isInstancePoolEnabled()) {
      // throw exception if an attempt is made to store a reference to a null
      if (instance == null) {
        String text = RB.getString(this, "SimpleInstancePool.PoolingNull");
        throw new IllegalArgumentException(text);
      }     
      synchronized (this) {  
        // A duplicate add is ignored, so an instance is pooled and counted at most once.
        if (pool.contains(instance) == false) {
          pool.add(instance);      
          ejbContainer.incrementPool();
        }
      }
    }
  }

  /**
  * This method removes an instances from the pool if it can be located.  If 
  * (null and throws exception), if one doesn't exist in the pool.
  * @exception NoSuchElementException, if instance to discard isn't found.
  */    
  public void discard(Instance instance) throws NoSuchElementException {
    // Unlike get and pool, this runs whether or not pooling is enabled, and it throws if the
    // instance is absent.
    synchronized (this) {
      // store index for use with remove method.
      int index = pool.indexOf(instance);
      if (index == -1) {
        String text = RB.getString(this, "SimpleInstancePool.NotFound");
        throw new NoSuchElementException(text);
      }  
         
      pool.remove(index);
            ejbContainer.decrementPool();
    }
  }
  
  /**
  *This method, running continuously, checks the size of the pool to make sure 
  *it is between the maxSize and minSize. If it is out of range or refreshed, it 
  *pools instances.
  */  
  public void run() {
    if (this.ejbContainer != null && this.ejbContainer.getEJBMetaData().isInstancePoolEnabled()) {
      try {
        synchronized (this) {
          // Priming and trimming both run under the pool lock, so get, pool and discard wait for
          // the whole pass.
          if (pool.size() < minSize) {
            // priming the instance pool to minSize
            while (pool.size() < minSize) {
              EJBContainer ejbContainer = getEJBContainer();
              Instance instance = null;
              try {  
                instance = EJBFactory.createPooledInstance(ejbContainer);
                // pool() synchronizes on this again; Java locks are reentrant, so the nested lock
                // does not deadlock.
                pool(instance);
              } catch (Exception ex) {
                ex.printStackTrace();
                if (getLogger().isErrorEnabled()) {
                  String text = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
                  getLogger().logError(text, ex);
                }           
                // an instance that cannot be created now is tried again on the next pass
                break;
              }
            }
          } 
          // The oldest instances, at index 0, are dropped first until the size reaches maxSize.
          while (pool.size() > maxSize) {
            pool.remove(0);
            ejbContainer.decrementPool();           
          }               
        }           
      } finally {
        try {
          // Rescheduling sits in finally, so the check keeps repeating even if a pass throws. With
          // no container, or when pooling is disabled, nothing is rescheduled and the checks stop.
          scheduleRunnable(this, interval * 1000);
        } catch (Exception ex) {
          if (getLogger().isErrorEnabled()) {
            String text = RB.getString(this, "SimpleInstancePool.ScheduleFailed");
            getLogger().logError(text, ex);
          }           
        }
      }
    } 
  }
}
