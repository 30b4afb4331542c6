/*
 * Keeps named ObjectPool instances in one table and routes check-out and check-in calls to a pool
 * chosen by name, or to a default pool. The first pool added becomes the default; removing it
 * leaves no default until another pool is added while none is set.
 */
package solberel.pool;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import solberel.util.FastHashtable;
import solberel.util.RB;

public class PoolManager 
implements Serializable {

  private static final long serialVersionUID = 545405074637678744L;
  private Hashtable pools = (Hashtable)new FastHashtable(1);
  private ObjectPool defaultpool = null; 

  protected PoolManager() { super(); }

  public Enumeration getAllPoolnames() { return pools.keys(); }

  public ObjectPool getPool(String name) {  
    // A null name returns the default pool, which may itself be null; an unknown name falls
    // through to the NullPointerException below.
    if(name == null) { return defaultpool;} else if(pools.containsKey(name)) {
      try {
        return (ObjectPool)pools.get(name);
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    throw new NullPointerException(RB.getString(PoolManager.class, "PoolManager.lostPoolError", name));
   
  }

  public Enumeration getPools() { return pools.elements(); }

  public void addPool(String id, ObjectPool newpool) { 

    // A duplicate id only prints a message: the pool already registered stays, and the new one is
    // not stored.
    if(pools.containsKey(id))
      System.err.println(RB.getString(PoolManager.class, "PoolManager.duplicatePoolError", id));
    else {
      pools.put(id, newpool);  
      if(defaultpool == null) {
	defaultpool = newpool;
        newpool.setIsDefault(true);
      }
    }  
  }

  public void removePool(String id) {

    if(pools.containsKey(id)) {
      if(defaultpool != null) {
	// The default is cleared when the removed pool's hash code equals the default's; no other pool
	// is promoted.
	int th = defaultpool.hashCode();
	int oh = pools.get(id).hashCode();
        if(th == oh)
	  defaultpool = null;
      }
      pools.remove(id);
    }
  }

  public Object requestObject() { 

    try {
      // With no default pool, the NullPointerException is caught here and null is returned.
      return defaultpool.checkOut();
    }
    catch(Exception e) {
      System.err.println(RB.getString(PoolManager.class, "PoolManager.nullObject", e.toString()));
      return null;
    }
  }

  public Object requestObject(String poolname) {

    ObjectPool pool = null;
    try {
      pool = (ObjectPool)pools.get(poolname);
    }
    catch(NullPointerException ne) {}

    if(pool != null) {
      try {
        return pool.checkOut();
      }
      catch(Exception e) {
        System.err.println(RB.getString(PoolManager.class, "PoolManager.nullObject", e.toString())); 
      }
    }
    return null;
  }

  /**
   * Unlike requestObject, a missing default pool throws here.
   */
  public void returnObject(Object o) { defaultpool.checkIn(o); }

  public void returnObject(Object o, String poolname) {

    ObjectPool pool = null;

    try {
      pool = (ObjectPool)pools.get(poolname);
    }
    catch(NullPointerException ne) {}

    if(pool != null)
      pool.checkIn(o);
  }

  public void destroyPools() {
 
    if (pools != null) {
      Enumeration enumeration = pools.keys();
      while (enumeration.hasMoreElements()) {
        Object key = enumeration.nextElement();
	ObjectPool pool = null;
        pool = (ObjectPool)pools.get(key);
	// Pools are closed but stay registered in the table.
	pool.closeAllResources();
      }
    }
  }

}
