/*
 * Keeps the entity instance pool between its minimum and maximum size as a recurring task that
 * fills, trims and then reschedules itself.
 */
package jrun.ejb;

import solberel.util.RB;

public class EntityInstancePool extends SimpleInstancePool
{

    public EntityInstancePool(EJBContainer ejbContainer)
    {
       super(ejbContainer);
    }

    // Implements Runnable

    public void run()
    {
	   try
	   {
      synchronized (this)
      {
	       if (pool.size() < minSize)
	       {
		   while (pool.size() < minSize)
		   {
		       EntityContainer ejbContainer =
			   (EntityContainer)getEJBContainer();
		       try
		       {
			   // Pool instances get no supplied proxy, so each receives freshly created home
			   // proxies.
			   Instance instance = EntityInstanceFactory.
                 createInstance(ejbContainer, false, false,  null);
			   pool(instance);
		       }
		       catch(Exception x)
		       {
			   x.printStackTrace();
			   if (getLogger().isErrorEnabled())
			   {
			       String text = RB.getString(this,
				  "SimpleInstancePool.ScheduleFailed");
			       getLogger().logError(text, x);
			   }
			   // One failed creation ends filling for this run; the next scheduled run tries
			   // again.
			   break;
		       }
		    }
	       }

	       // Surplus instances come off the front of the list, and the container's pool count
	       // drops once for each.
	       while (pool.size() > maxSize)
	       {
		   Instance instance = (Instance)pool.remove(0);
		   EntityContainer ejbContainer =
		       (EntityContainer)getEJBContainer();
		   ejbContainer.decrementPool();
		   ejbContainer.unsetContext(instance);
	       }
       }
	   }
	   finally
	   {
	       // In finally so the task keeps rescheduling even if filling or trimming throws; the
	       // delay is interval times 1000, e.g. 30 gives 30000.
	       try
	       {
		   // Reschedule this task.
		   scheduleRunnable(this, 1000*interval);
	       }
	       catch(Exception x)
	       {
		   if (getLogger().isErrorEnabled())
		   {
		       String text = RB.getString(this,
			  "SimpleInstancePool.ScheduleFailed");
		       getLogger().logError(text, x);
		   }
	       }
	   }
    }
}
