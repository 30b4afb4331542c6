package jrun.ejb.interceptors;

import java.rmi.NoSuchObjectException;

import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.transaction.TransactionManager;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityInstance;

import solberel.util.RB;

/**
 * This interceptor registers each loaded entity instance with the current transaction
 * instead of storing it after every object method invocation.
 */
public class EntityTransactionSynchronizationInterceptor extends EntitySynchronizationInterceptor {

	/**
	 * Taken from the container once; load calls getTransaction on it each time.
	 */
	protected TransactionManager tm;

	public EntityTransactionSynchronizationInterceptor(EJBContainer container) {
		super(container);
		setName("EntitySynchronization");
		// Runs after the superclass constructor, so tm is still null here unless that constructor
		// set it.
		if (tm == null) tm = getContainer().getTransactionManager();
	}

	protected void load(EntityInstance ei) {
		super.load(ei);
		try {
			// Storing is deferred to the transaction: the instance is registered as its
			// Synchronization on every load.
			tm.getTransaction().registerSynchronization(ei);
		}
		catch (Exception ex) {
			// A failed registration is only logged; the call continues, and without a transaction
			// the instance is stored after the object method instead.
			getLogger().logError(RB.getString(EntityTransactionSynchronizationInterceptor.class,
				"EntityTransactionSynchronizationInterceptor.syncFailure", 
				container.getName()));
		}
	}

	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		try {
			EntityInstance ei = (EntityInstance) ctx.getInstance();
		  // Unlike the superclass, every object method loads, including EntityCollectionInterface
		  // methods.
		  load(ei);
			
			Object result = getNext().invokeObjectMethod(ctx);
			
			// Both branches return the same result; without a transaction there is no
			// synchronization, so the superclass store is called directly after non-EJBObject methods.
			String declName = ctx.getMethod().getDeclaringClass().getName();
			if (declName.equals("javax.ejb.EJBObject") 
				|| declName.equals("javax.ejb.EJBLocalObject")) {
				return result; // No need to sync for EJBObject method invocations
			}

			if (tm.getTransaction() == null) super.store(ei);
			return result;
		}	
		catch (NoSuchEntityException ex) {
			String message = ex.getMessage();
			if (ctx.isLocal()) throw new NoSuchObjectLocalException(message);
			throw new NoSuchObjectException(message);
		}
	}

	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		EntityInstance ei = (EntityInstance) ctx.getInstance();
		
		Object result = getNext().invokeHomeMethod(ctx);

		EntityInstance ei1 = (EntityInstance) ctx.getInstance();
		if (ei1 != ei) { // Instance changed
			// Calls the superclass store directly, since this class's store does nothing; a newly
			// attached instance is stored at once.
			super.store(ei1);
		}

		return result;
	}

	protected void store(EntityInstance ei) {
		// There is no need to store in transaction synchronization case.
	}

}
