/*
 * Supplies the bean instance a call runs on, then passes the call to the next interceptor. Home
 * calls whose mapped bean method starts with ejbHome get an instance from the container, which
 * returns to the pool after the call; other home calls pass through untouched. Object calls look
 * the instance up by the call's ID in the instance cache, activating and caching it on a miss,
 * refuse reentrant calls on non-reentrant beans, and bind instance and invocation together for the
 * call.
 */
package jrun.ejb.interceptors;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityContainer;
import jrun.ejb.Instance;
import jrun.ejb.metadata.EntityMetaData;

import solberel.util.RB;

/**
 * Finds the entity instance of the primary key a call is made on, activating it from the store
 * when it is not cached. A home method of the bean (ejbHome...) runs on a pooled instance.
 */
public class EntityInstanceInterceptor extends AbstractInterceptor
	implements EntityInstanceInterceptorMBean {

	public EntityInstanceInterceptor(EJBContainer container) {
		super(container);
		setName("EntityInstanceInterceptor");
	}

	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		EntityContainer entityContainer = (EntityContainer) container;
		// The map gives the bean method for the called home method; unmapped methods and ones not
		// named ejbHome continue without an instance.
		Method method = (Method) entityContainer.getHomeMethodMap().get(ctx.getMethod());
		if (method == null || !method.getName().startsWith("ejbHome"))
			return getNext().invokeHomeMethod(ctx);

		Instance instance = entityContainer.getInstance(ctx);
		ctx.setInstance(instance);
		try {
			return getNext().invokeHomeMethod(ctx);
		} finally {
			ctx.setInstance(null);
			instance.setEJBInvocation(null);
			container.getInstancePool().pool(instance);
		}
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		EntityContainer entityContainer = (EntityContainer) container;
		Object id = ctx.getID();
		Instance instance = entityContainer.getInstanceCache().get(id);
		if (instance == null) {
			try {
				instance = entityContainer.getEntityPersistenceManager()
					.activate(id, ctx.isLocal(), ctx.getSecurityID(), null);
			} catch (NoSuchEntityException e) {
				// A missing entity becomes the no-such-object exception of the caller's view,
				// local or remote, keeping the message.
				if (ctx.isLocal())
					throw new NoSuchObjectLocalException(e.getMessage());
				throw new NoSuchObjectException(e.getMessage());
			}
			// Cached under the same ID, so the next call on that key finds the instance without
			// activating it.
			entityContainer.getInstanceCache().insert(id, instance);
		}

		EntityMetaData metaData = (EntityMetaData) entityContainer.getEJBMetaData();
		// When hasReentrants reports one for this container name and ID, a bean not declared
		// reentrant refuses the call: EJBException for local callers, RemoteException for remote
		// ones.
		if (!metaData.isReentrant() && ctx.hasReentrants(container.getName(), id)) {
			String message = RB.getString(this, "EntityInstanceInterceptor.Reentrant",
				container.getName(), id);
			if (ctx.isLocal())
				throw new EJBException(message);
			throw new RemoteException(message);
		}

		ctx.setInstance(instance);
		instance.setEJBInvocation(ctx);
		try {
			return getNext().invokeObjectMethod(ctx);
		} finally {
			// An instance with a transaction ID stays marked in use after the call; only one
			// without is freed here.
			if (instance.getXid() == null)
				instance.setInUse(false);
		}
	}
}
