/*
 * Binds each object call on a stateful session to its one instance. Under the container's monitor
 * it looks the id up in the instance cache, activates and caches the instance when it is missing,
 * and locks it. The rest of the chain then runs outside the monitor, and the lock is released in a
 * finally block.
 */
package jrun.ejb.interceptors;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Instance;
import jrun.ejb.NotPassivatedException;
import jrun.ejb.StatefulSessionContainer;

import solberel.util.RB;

/**
 * Finds the instance of a stateful session for each call on it, activating the instance when it
 * was passivated, and refuses a second call while one is running on the same instance.
 */
public class StatefulSessionInstanceInterceptor extends AbstractInterceptor
	implements StatefulSessionInstanceInterceptorMBean {

	public StatefulSessionInstanceInterceptor(EJBContainer container) {
		super(container);
		setName("StatefulSessionInstanceInterceptor");
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		StatefulSessionContainer statefulContainer = (StatefulSessionContainer) container;
		Object id = ctx.getID();
		Instance instance;
		// Holding the container monitor makes lookup, activation, insert and the lock check one
		// step, so two concurrent calls cannot both pass the isLocked test.
		synchronized (statefulContainer) {
			instance = statefulContainer.getInstanceCache().get(id);
			if (instance == null) {
				try {
					instance = statefulContainer.getStatefulSessionPersistenceManager().activate(id);
				} catch (NotPassivatedException e) {
					// An id that is neither cached nor activatable becomes
					// NoSuchObjectLocalException for local callers and NoSuchObjectException for
					// remote ones.
					if (ctx.isLocal())
						throw new NoSuchObjectLocalException(e.getMessage());
					throw new NoSuchObjectException(e.getMessage());
				}
				statefulContainer.getInstanceCache().insert(id, instance);
			}
			if (instance.isLocked()) {
				String message = RB.getString(this, "StatefulSessionInstanceInterceptor.ConcurrentCall",
					container.getName());
				if (ctx.isLocal())
					throw new EJBException(message);
				throw new RemoteException(message);
			}
			instance.lock();
			instance.setInUse(true);
		}
		ctx.setInstance(instance);
		instance.setEJBInvocation(ctx);
		try {
			return getNext().invokeObjectMethod(ctx);
		} finally {
			instance.unlock();
			// An instance that still has a non-null Xid stays marked in use after the call.
			if (instance.getXid() == null)
				instance.setInUse(false);
		}
	}
}
