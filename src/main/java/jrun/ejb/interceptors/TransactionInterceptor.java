package jrun.ejb.interceptors;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.OutsideTransactionScopeException;
import jrun.ejb.SessionInstance;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.metadata.SessionMetaData;

import tyrex.tm.TyrexTransaction;
import tyrex.tm.TyrexTransactionManager;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;

/**
 * The <code>TransactionInterceptor</code> class sets up the correct transaction
 * for this invocation on this EJB. When the method is being invoked, it looks for
 * a transaction associated with the invocation (the incoming transaction) and for
 * a transaction left open by a previous invocation on a stateful session bean.
 * If none of these exists, the method runs without a transaction.
 *
 */
public class TransactionInterceptor
extends AbstractInterceptor
implements TransactionInterceptorMBean
{
	/**
	 * The transaction manager
	 */
	protected TransactionManager tm;
	
	/**
	 * The object name we are registered under.
	 */
	public final static String OBJECT_NAME = "TransactionInterceptor";
    
    /**
     * Creates a <code>TransactionInterceptor</code> operating in the context of a 
     * particular EJB.
     * 
     * @param container
     */
    public TransactionInterceptor(EJBContainer container)
    {
        super(container);
    }

	/**
	 * Check that there are no active transactions associated with this instance if
	 * it is stateless (if not using TX attributes) or not container managed transacted.
	 * 
	 * @param tx
	 * @throws Exception
	 */
	private void checkNonstatefulTransactions(Transaction tx) throws Exception
	{
		EJBMetaData md = container.getEJBMetaData();
		if (md.isSession())
		{
			SessionMetaData sMeta = (SessionMetaData) md;
			if (sMeta.isStateless()) 
			{
				String msg = RB.getString(
							this, "TransactionInterceptor.ActiveStatelessTransaction", sMeta.getEJBName());
				container.getLogger().logError(msg);
				tx.rollback();
				throw new EJBException(msg);
			}
		}
		else if (md.isMessageDriven())
		{
			MessageDrivenMetaData mMeta = (MessageDrivenMetaData) md;
			if (!mMeta.isContainerManagedTx())
			{
				String msg = RB.getString(
								this, "TransactionInterceptor.ActiveMDBTransaction", mMeta.getEJBName());
				container.getLogger().logError(msg);
				tx.rollback();
				throw new EJBException(msg);
			}
		}
	}
		
	/**
	 * Forgets about transaction associated with this invocation.
	 * 
	 * @param inv
	 */
	private void forgetStatefulTransaction(EJBInvocation inv) throws Exception
	{
		EJBMetaData md = container.getEJBMetaData();
		if (md.isSession())
		{
			SessionMetaData sMeta = (SessionMetaData) md;
			if (sMeta.isStateful())
			{
				SessionInstance instance = (SessionInstance)inv.getInstance();
				if (instance != null)
					instance.setXid(null);
			}
		}
	}
	
    /* (non-Javadoc)
     * @see jrun.ejb.interceptors.AbstractInterceptor#start()
     */
    public void start() throws Exception
    {
        // Other methods cast tm to TyrexTransactionManager, so the container must supply that
        // implementation.
        tm = getContainer().getTransactionManager();
    }

	/**
	 * Execute invocation in correct transaction context.
	 * 
	 * @param inv
	 * @return Object  Value returned <code>.invoke(inv)</code>.
	 */
	public Object invokeHomeMethod(EJBInvocation inv) throws Exception
	{
		return invokeTransactedMethod(inv, true);
	}
	
	/**
	 * Execute invocation in correct transaction context.
	 * 
	 * @param inv
	 * @return Object  Value returned <code>.invoke(inv)</code>.
	 */
	public Object invokeObjectMethod(EJBInvocation inv) throws Exception
	{
		return invokeTransactedMethod(inv, false);
	}
	
	/**
	 * Execute invocation in correct transaction context.
	 * 
	 * @param inv
	 * @return Object  Value returned <code>.invoke(inv)</code>.
	 */
	protected Object invokeTransactedMethod(EJBInvocation inv, boolean home) throws Exception
	{
        Object result = null;
        
		// Get any xid associated with this invocation.
		Xid xid = EJBInvocation.getXid();
		
		//Keep track of the incoming transaction
		Transaction incomingTransaction = null;
		// A container-managed message-driven bean keeps the transaction already on the thread. For
		// every other bean the incoming transaction is suspended before the call and resumed after
		// it.
		boolean isMDBCMT = false;
		if (container.getEJBMetaData().isMessageDriven() &&
			 ((MessageDrivenMetaData)container.getEJBMetaData()).isContainerManagedTx())
			isMDBCMT = true;
		
		// If found xid, get the transaction object and associate this call with it,
		// suspending it again unless this is a container managed message driven bean.
		// Handle case where Xid is no longer associated with an active server transaction.
		if (xid != null)
		{
			// The result is null when the Xid no longer names a live transaction. The else branch
			// handles that case.
			incomingTransaction = ((TyrexTransactionManager)tm).getTransaction(xid);
			if (incomingTransaction != null)
			{
				TransactionDomainImpl.makeCurrent(tm, incomingTransaction);
				if (!isMDBCMT)
					((TyrexTransactionManager)tm).suspend();
			}
			else
			{
				// The Xid no longer refers to a live transaction; clear it.
				EJBInvocation.setXid(null);
				xid = null;
			}
		}
		// No xid or invocation not associated with server transaction, but a transaction
		// is associated with the current thread.
		if (xid == null && tm.getTransaction() != null)
		{
			if (isMDBCMT)
			{
				//an incoming message
				TyrexTransaction _tx = (TyrexTransaction)tm.getTransaction();
				// The thread's transaction is recorded on the invocation so that later steps see
				// it as the incoming Xid.
				xid = _tx.getXid();
				EJBInvocation.setXid(xid);
			}
			else
			{
				//an incoming method invocation
				incomingTransaction = tm.suspend();
			}
		}

		//check if we are using a stateful transaction that has been left open
		//from a previous invocation
		resumeBeanTransaction(inv);
		
		// handleTransactionException always throws, so the bookkeeping after this try block runs
		// only when the invocation returns normally. An exception with no transaction on the
		// thread is rethrown unchanged.
		try
		{
			if (home)
				result = getNext().invokeHomeMethod(inv);
			else
				result = getNext().invokeObjectMethod(inv);
		}
		catch (Exception e)
		{
			// Only handle the exception here if a transaction actually exists.
			if (tm.getTransaction() == null)
			{
                throw e;
            }

			handleTransactionException(e, inv);
		}

		// Remember a transaction the bean left open and disassociate it from the thread.
		Transaction beanTransaction = tm.getTransaction();
		// Only a transaction the bean left active or marked rollback-only is kept. A committed or
		// rolled-back one, or none at all, falls to the else branch, which clears the stateful
		// instance's stored Xid.
		if (!isMDBCMT && beanTransaction!=null &&
			  (beanTransaction.getStatus() == Status.STATUS_ACTIVE ||
			   beanTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK))
		{
			// This throws for stateless session beans and bean-managed message-driven beans, after
			// rolling the transaction back. In that case the transaction is neither remembered nor
			// suspended, and the incoming transaction is not resumed.
			checkNonstatefulTransactions(beanTransaction);
			rememberStatefulTransaction(beanTransaction, inv);
			tm.suspend();
		}
		else
		{
			forgetStatefulTransaction(inv);
		}

		// Resume the incoming transaction if it is still live.
		if (!isMDBCMT && incomingTransaction != null &&
			  (incomingTransaction.getStatus() == Status.STATUS_ACTIVE ||
			   incomingTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK))
		{
		
			// This runs after the bean's transaction has been suspended, so the thread holds no
			// transaction when the caller's is put back. JTA resume fails on a thread that already
			// has one.
			tm.resume(incomingTransaction);
		}
		
		return result;
	}

	/**
	 * Marks the transaction rollback-only if required and rethrows the exception.
	 * 
	 * @param e  Exception raised by the invocation; always rethrown.
	 */
	protected void handleTransactionException(Exception e, EJBInvocation inv)
	throws Exception
	{
		// NOTE: if we get here, transaction must have existed.

		// If OutsideTransactionScope, do not rollback.
		if (!(e instanceof OutsideTransactionScopeException))
		{
			// Check rollback only based on fairly standard Ejb semantics and exception type generated
			if (e instanceof RuntimeException ||
				e instanceof RemoteException ||
				e instanceof SystemException ||
				e instanceof EJBException)
			{
				// A failure to mark rollback-only is logged, so the original exception is still
				// the one rethrown.
				try
				{
					tm.setRollbackOnly();
				}
				catch (Exception ex)
				{
					getLogger().logError(ex);
				}
			}
		}

		// Rethrow exception so it gets remoted to caller.
		throw e;
	}

	/**
	 * Only stateful session instances keep the Xid; resumeBeanTransaction uses it on the next
	 * call.
	 */
	private void rememberStatefulTransaction(Transaction tx, EJBInvocation inv)
	throws Exception
	{
		EJBMetaData md = container.getEJBMetaData();
		if (md.isSession())
		{
			SessionMetaData sMeta = (SessionMetaData) md;
			if (sMeta.isStateful())
			{
				Xid xid = ((TyrexTransaction)tx).getXid();
				SessionInstance instance = (SessionInstance)inv.getInstance();
				if (instance != null)
					instance.setXid(xid);
			}
		}
	}
	
	/**
	 * Runs after the incoming transaction has been suspended, so resume finds an unassociated
	 * thread. If the stored Xid is no longer live, the call runs without it.
	 */
	private void resumeBeanTransaction(EJBInvocation inv) throws Exception
	{
		EJBMetaData md = container.getEJBMetaData();
		if (md.isSession())
		{
			SessionMetaData sMeta = (SessionMetaData) md;
			if (sMeta.isStateful())
			{
				SessionInstance instance = (SessionInstance)inv.getInstance();
				// a home call (create) has no instance yet
				Xid xid = instance == null ? null : instance.getXid();
				if (xid != null)
				{
                    TyrexTransactionManager ttm = (TyrexTransactionManager)tm;
					TyrexTransaction t = (TyrexTransaction)ttm.getTransaction(xid);
					if (t != null)
					{
						ttm.resume(t);
						TransactionDomainImpl.makeCurrent(tm, t);
					}
				}
			}
		}
	}
}
