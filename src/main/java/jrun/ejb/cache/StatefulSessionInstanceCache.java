/*
 * Caches stateful session instances by id. A list records the order of use and a map holds the
 * instances, both guarded by the cache lock. get moves an id to the tail and marks it in use.
 * insert rejects duplicate ids. remove clears the in-use flag, unlocks the instance and returns it
 * to the pool. run fires every interval seconds, reschedules itself, and while the cache is over
 * maximumSize passivates the least recently used instance by id before pooling it.
 */
package jrun.ejb.cache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ejb.EJBException;

import jrun.ejb.Instance;
import jrun.ejb.InstanceCache;
import jrun.ejb.InstancePool;
import jrun.ejb.persistence.StatefulSessionPersistenceManager;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;
import solberel.util.Trace;

public class StatefulSessionInstanceCache 
	extends ServiceAdapter
	implements InstanceCache, Runnable
{
	// Attributes ----------------------------------------------------
	
	private InstancePool instancePool;
	private List list;
	private Map map;
	private StatefulSessionPersistenceManager statefulSessionPersistenceManager;
	private int maximumSize;
	/**
	 * Pause between runs in seconds; each call to scheduleRunnable multiplies it by 1000.
	 */
	private int interval = 10; // seconds
	
	// Constructors --------------------------------------------------
	
	public StatefulSessionInstanceCache(InstancePool instancePool, 
		StatefulSessionPersistenceManager statefulSessionPersistenceManager, int maximumSize)
	{
		this.instancePool = instancePool;
		this.statefulSessionPersistenceManager = statefulSessionPersistenceManager;
		this.maximumSize = maximumSize;
		list = new ArrayList();
		map = new HashMap();				
		try
		{
			// Only the first run is queued here; later runs queue themselves.
			scheduleRunnable(this,interval * 1000);//schedule every 10 secs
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
			Trace.trace("StatefulSessionBeanInstance: getting " + id);
		if(id == null)
			throw new IllegalArgumentException(RB.getString(this, "InstanceCache.NullKey"));
		Instance result = null;
		synchronized (this)
		{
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
				// Marked under the cache lock so run, which skips in-use entries, cannot evict the
				// instance before it is returned.
				result.setInUse(true);
			}
		}
		return result;	
	}
	
	public void insert (Object id, Instance value)
		throws EJBException, RemoteException
	{
		if (Trace.ejb)
			Trace.trace("StatefulSessionInstanceCache: inserting " + id);
		if (id == null)
			throw new IllegalArgumentException(RB.getString(this, "InstanceCache.NullKey"));
		if (value == null)
			throw new IllegalArgumentException(RB.getString(this, "InstanceCache.NullValue"));
		// A repeated id throws IllegalStateException instead of replacing the cached instance.
		if (map.get(id) != null)
			throw new IllegalStateException(RB.getString(this, "InstanceCache.DuplicateKey",id));
		synchronized(this)	
		{
			map.put(id, value);
			list.add(id);
			value.setInUse(true);
		}	
	}
	
	public void remove (Object id) throws NoSuchElementException
	{
		if (Trace.ejb)
			Trace.trace("StatefulSessionInstanceCache: removing " + id);
		try
		{
			synchronized(this)
			{
				list.remove(id);
				// map.remove returns the removed value, so lookup and removal are one step; an
				// unknown id ends in NoSuchElementException.
				Instance instance = (Instance)map.remove(id);
				if (instance == null)
					throw new NoSuchElementException();
				// In-use and lock states are cleared before pooling so the instance goes back to
				// the pool unheld.
				instance.setInUse(false);
				instance.unlock();
				// return instance to the pool
				instancePool.pool(instance);
			}
		}
		catch(IndexOutOfBoundsException ioobe)
		{
			// Any IndexOutOfBoundsException raised inside the block surfaces as the interface's
			// NoSuchElementException.
			throw new NoSuchElementException();
		}
	}

	public void run()
	{
		try
		{
			synchronized(this)
			{
				// Runs only while the map holds more than maximumSize entries.
				for(int i=0;i<map.size() && map.size() > maximumSize ;i++)
				{
	         
					// Reads the head of the list, the least recently used id, because get moves
					// every used id to the tail.
					Object id = list.get(0);
					Instance instance = (Instance)map.get(id);
					// Instances that are in use or locked are not passivated here.
					if (instance.isInUse() || instance.isLocked()) 
					   continue;

					list.remove(0);
					map.remove(id);
            
					// The persistence manager receives only the id; the instance object itself
					// goes back to the pool.
					statefulSessionPersistenceManager.passivate(instance.getID());
    				
					instancePool.pool(instance);
				}
			}
		}
		finally
		{
			try
			{
				// Rescheduled in finally so a failing passivation does not stop future runs.
				scheduleRunnable(this,interval * 1000);//schedule every 10 secs		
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
	}

	/**
	 * Later runs passivate through this manager in place of the one given to the constructor.
	 */
	public void setStatefulSessionPersistenceManager(StatefulSessionPersistenceManager manager)
	{
		this.statefulSessionPersistenceManager = manager;
	}
}
