/*
 * Keeps entity bean state in step with persistent storage around each call passed down the
 * interceptor chain. For object methods it loads the instance before calling the next interceptor
 * and stores it afterwards. It skips the load for methods of the entity collection interface and
 * skips the store for EJBObject or EJBLocalObject methods. A NoSuchEntityException becomes a
 * no-such-object exception for the caller. For home methods, only a different instance left in the
 * invocation is stored. Both loading and storing follow the entity metadata's commit option and
 * bean-managed flag.
 */
package jrun.ejb.interceptors;

import java.rmi.NoSuchObjectException;

import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;

public class EntitySynchronizationInterceptor extends AbstractInterceptor 
	implements EntitySynchronizationInterceptorMBean {

	public EntitySynchronizationInterceptor(EJBContainer container) {
		super(container);
		setName("EntitySynchronization");
	}

	/**
	 * Instances are compared by identity, so the store runs only when the next interceptor put a
	 * different object into the invocation.
	 */
	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		EntityInstance ei = (EntityInstance) ctx.getInstance();
		
		Object result = getNext().invokeHomeMethod(ctx);

		EntityInstance ei1 = (EntityInstance) ctx.getInstance();
		if (ei1 != ei) { // Instance changed
			store(ei1);
		}

		return result;
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		try {
			EntityInstance ei = (EntityInstance) ctx.getInstance();
			
			String declName = ctx.getMethod().getDeclaringClass().getName();
			
			// Collection-interface methods are not loaded here but still reach the store below.
			if (!declName.equals("jrun.ejb.EntityCollectionInterface")) {
				load(ei);
			}
				
			Object result = getNext().invokeObjectMethod(ctx);
			
			if (declName.equals("javax.ejb.EJBObject")
				|| declName.equals("javax.ejb.EJBLocalObject")) 
			{
				return result; // No need to sync for EJBObject method invocations
			}
			
			store(ei);

			return result;
		}	
		catch (NoSuchEntityException ex) {
			String message = ex.getMessage();
			// Local clients get NoSuchObjectLocalException and remote clients get
			// NoSuchObjectException, both with the same message.
			if (ctx.isLocal()) throw new NoSuchObjectLocalException(message);
			throw new NoSuchObjectException(message);
		}
	}

	protected void load(EntityInstance ei) {
		EntityContainer entityContainer = (EntityContainer) container;
		EntityPersistenceManager persistenceManager = entityContainer.getEntityPersistenceManager();
		EntityMetaData metaData = (EntityMetaData) entityContainer.getEJBMetaData();
		String commitOption = metaData.getCommitOption();
		// Should not re-load an entity in "A" if the entity is cached except for a cluster object.
		if (!ei.isCached() || !"A".equalsIgnoreCase(commitOption) || metaData.isClusterObject()) {
			persistenceManager.load(ei);
			if (!metaData.isBeanManaged()) ei.updateImage();
			ei.setCached(true);
		}
	}

	protected void store(EntityInstance ei) {
		EntityContainer entityContainer = (EntityContainer) container;
		// Instances that are not in use are never stored.
		if (!ei.isInUse()) return;

		EntityMetaData metaData = (EntityMetaData) entityContainer.getEJBMetaData();
		// Bean-managed instances are always stored; other instances are stored only when
		// always-dirty, marked dirty, or their image changed.
		if (metaData.isBeanManaged() || (metaData.isAlwaysDirty() || ei.isDirty()) || ei.hasImageChanged()) {
			EntityPersistenceManager persistenceManager = entityContainer.getEntityPersistenceManager();
			persistenceManager.store(ei);
			if (!metaData.isBeanManaged()) {
				ei.updateImage();
				ei.setDirty(false);
			}
			String commitOption = metaData.getCommitOption();
			// Under commit option C, the context is released after every store.
			if ("C".equalsIgnoreCase(commitOption)) {
				entityContainer.unsetContext(ei);
			}
		}
	}
}
