/*
 * Applies container-managed transaction attributes around each bean call before handing it to the
 * next interceptor. invokeTransactedMethod resolves the method's attribute from the EJB metadata,
 * caching it per Method. It then finds the caller's transaction, either through the xid carried by
 * EJBInvocation or as the manager's current transaction, and dispatches on the attribute. Required
 * and RequiresNew begin and commit their own transactions, NotSupported and RequiresNew suspend
 * and later resume a caller transaction, and Mandatory and Never refuse calls depending on whether
 * a caller transaction is present. Bean exceptions go through handleTransactionException, which
 * marks rollback on system exceptions and always throws, and start must run first for
 * SessionSynchronization callbacks to fire.
 */
package jrun.ejb.interceptors;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.SessionSynchronization;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.xa.Xid;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.OutsideTransactionScopeException;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;
import jrun.transaction.TransactionTypes;

import tyrex.tm.TyrexTransaction;
import tyrex.tm.TyrexTransactionManager;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;
import solberel.util.Trace;

public class ContainerManagedTransactionInterceptor
extends    TransactionInterceptor
implements ContainerManagedTransactionInterceptorMBean, TransactionTypes
{
    /**
     * Maps each reflected Method to its resolved attribute code as a Byte. Reads and writes are
     * synchronized on the map itself.
     */
    private HashMap transactionTypes;
    /**
     * Holds -1 until start computes it. It then becomes 1 for a stateful session bean whose class
     * implements SessionSynchronization, and 0 otherwise. Only 1 enables
     * handleSessionSynchronization.
     */
    private int supportsSessionSync = -1;

    public ContainerManagedTransactionInterceptor (EJBContainer container) {
        super(container);
        transactionTypes = new HashMap();
        setName("ContainerManagedTransactionInterceptor");
    }
    
    protected Object invokeTransactedMethod (EJBInvocation e, boolean isHomeMethod)
    throws Exception
    {
        Object result = null;

        getContainer();
        
        // The attribute lookup is told whether the call came through a remote interface, which is
        // the inverse of isLocal.
        byte transactionType = getTransactionType(e.getMethod(), isHomeMethod,
            !e.isLocal());

        // The transaction manager is fetched lazily from the container on the first call and
        // reused on later calls.
        if (null == tm) {
            tm = getContainer().getTransactionManager();
        }
        
        // Stays NO_TRANSACTION unless an active or rollback-marked caller transaction is found
        // below. Every branch of the switch keys off this value.
        int txstatus = Status.STATUS_NO_TRANSACTION;

        // An xid already set on EJBInvocation names a caller transaction to attach to. It is
        // looked up by id in the Tyrex manager, not taken from tm.getTransaction().
        Xid xid = EJBInvocation.getXid();
		if (Trace.clustertrn) {
			Trace.trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: xid ="+xid+", method = "+e.getMethod().getName()+", declaring class = "+e.getMethod().getDeclaringClass().getName());
		}
		
		Transaction origTX = null;
		
        if (xid != null) {
	        Transaction currentTransaction = ((TyrexTransactionManager)tm).getTransaction(xid);
	        if (currentTransaction != null) {
	            // A transaction that is found but is neither active nor marked for rollback is
	            // ignored. txstatus stays NO_TRANSACTION, and since xid remains set, the fallback
	            // lookup below is skipped.
	            if (currentTransaction.getStatus() == Status.STATUS_ACTIVE
	                    || currentTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
	
	                // makeCurrent returns the transaction it displaced, which is kept in origTX so
	                // the finally at the end can put it back.
	                origTX = TransactionDomainImpl.makeCurrent(tm, currentTransaction);
	                
	                txstatus = currentTransaction.getStatus();
	                if (Trace.clustertrn) {
	                	Trace.trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: got Active transaction!");
	                }
	            }
	        } else {
	        	if (Trace.clustertrn) {
	        		Trace.trace("ContainerManagedTransactionInterceptor.invokeTransactedMethod: got Inactive transaction!");
	        	}
	        	// An xid whose transaction the manager no longer knows is dropped, so the block
	        	// below falls back to the manager's current transaction.
	        	EJBInvocation.setXid(null);
	        	xid = null;
	        }
        }

        if (xid == null) 
        {
            // 'currentTransaction' may be null if we're outside a TX
            Transaction currentTransaction = tm.getTransaction();
            if (currentTransaction != null) {
                if (currentTransaction.getStatus() == Status.STATUS_ACTIVE
                    || currentTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                    
                    txstatus = currentTransaction.getStatus();
                    // Publishing the current transaction's xid on EJBInvocation lets the helpers
                    // save it when they suspend and put it back when they resume.
                    xid = ((TyrexTransaction)currentTransaction).getXid();
                    EJBInvocation.setXid(xid);
                }
            }
        }

        try {

        // There is no default case: any other code leaves result null without calling the next
        // interceptor. TX_UNKNOWN never reaches this point because getTransactionType maps it to
        // Required.
        switch (transactionType) {
            
            case TX_NOT_SUPPORTED: // NotSupported

                result = invokeNotSupported (e, txstatus, isHomeMethod);
                break;

            case TX_REQUIRED: // Required

                result = invokeRequired (e, txstatus, isHomeMethod);
                break;

            case TX_SUPPORTS: // Supports

                // Supports runs in whatever context the caller has, with or without a transaction,
                // and never starts one.
                try {
                    if (isHomeMethod)
                        result = getNext().invokeHomeMethod(e);
                    else
                        result = getNext().invokeObjectMethod(e);
                } catch (Exception ex) {
                    // marks the transaction for rollback on system exceptions
                    // and always rethrows
                    handleTransactionException(ex, e, txstatus,
                        transactionType, isHomeMethod);

                    
                }
                break;

            case TX_REQUIRES_NEW: // RequiresNew

                result = invokeRequiresNew (e, txstatus, isHomeMethod);
                break;

            case TX_MANDATORY: // Mandatory

                // Without an active or rollback-marked caller transaction, the call is refused
                // before reaching the bean. The exception class matches the local or remote
                // interface that was used.
                if (txstatus != Status.STATUS_ACTIVE
                    && txstatus != Status.STATUS_MARKED_ROLLBACK) {
                    
                    String message = RB.getString(this,
                            "ContainerManagedTransactionInterceptor.transactionMandatory",
                            container.getName(), e.getMethodName());
                    if (e.isLocal())
                        throw new TransactionRequiredLocalException(message);
                    else
                        throw new TransactionRequiredException(message);
                    
                } else {
                    try {
                        if (isHomeMethod)
                            result = getNext().invokeHomeMethod(e);
                        else
                            result = getNext().invokeObjectMethod(e);
                    } catch (Exception ex) {
                        // marks the transaction for rollback on system exceptions
                        // and always rethrows
                        handleTransactionException(ex, e, txstatus,
                            TX_MANDATORY, isHomeMethod);                        
                    }                        
                }
                 break;

            case TX_NEVER: // Never

                // Never mirrors Mandatory: the call runs only without a caller transaction. With
                // one, local callers get EJBException and remote callers get RemoteException.
                if (txstatus != Status.STATUS_ACTIVE
                    && txstatus != Status.STATUS_MARKED_ROLLBACK) {

                    if (isHomeMethod)
                    	result = getNext().invokeHomeMethod(e);
                    else
                    	result = getNext().invokeObjectMethod(e);
                    
                } else {
                    String message = RB.getString(this,
                            "ContainerManagedTransactionInterceptor.transactionNotAllowed",
                            container.getName(), e.getMethodName());

                    if (e.isLocal())
                        throw new EJBException(message);
                    else
                        throw new RemoteException(message);
                }
                break;

        }
        } finally {
            // Restores the transaction that was current before an xid-located transaction was
            // attached, even when the call threw.
            if (origTX != null) {
        	    TransactionDomainImpl.makeCurrent(tm, origTX);
            }
        }

        return result;
    }

    /**
     * Runs the call outside any transaction. An active or rollback-marked caller transaction is
     * suspended together with its EJBInvocation xid, and both are restored in the finally whether
     * the next interceptor returns or throws.
     */
    private Object invokeNotSupported (EJBInvocation e, int txstatus,
        boolean isHomeMethod) throws Exception
    {
        Object result = null;
        TyrexTransaction suspendedTX = null;
        Xid suspendedXid = null;

        if (txstatus == Status.STATUS_ACTIVE
            || txstatus == Status.STATUS_MARKED_ROLLBACK) {

            // suspend the transaction

            try {
                suspendedTX = (TyrexTransaction)tm.suspend();
                suspendedXid = EJBInvocation.getXid();
                EJBInvocation.setXid(null);
            } catch (Exception ex) {
                getLogger().logError(RB.getString(ContainerManagedTransactionInterceptor.class,             
                    "ContainerManagedTransactionInterceptor.suspendFailure",
                     container.getName(), e.getMethodName()));
                handleTransactionException(ex, e);
            } 
        }

        try {
            if (isHomeMethod)
                result = getNext().invokeHomeMethod(e);
            else
                result = getNext().invokeObjectMethod(e);
        } catch (Exception ex) {
            throw ex;
        } finally {
            // suspendedTX is null when there was no caller transaction or the suspend failed, and
            // in those cases nothing is resumed.
            if (suspendedTX != null) {
                try {
                    tm.resume(suspendedTX);
                    // After resume, the transaction is also made current through the domain and
                    // its xid is put back, so the caller's context is fully restored.
                    TransactionDomainImpl.makeCurrent(tm, suspendedTX);
                    EJBInvocation.setXid(suspendedXid);
                    
                } catch (Exception ex) {
                    getLogger().logError(RB.getString(ContainerManagedTransactionInterceptor.class,             
                        "ContainerManagedTransactionInterceptor.resumeFailure",
                        container.getName(), e.getMethodName ()));
                        
                    handleTransactionException(ex, e);
                }
            } 
        }
        return result;
    }

    /**
     * Joins a caller transaction if one exists; otherwise it begins a transaction, publishes its
     * xid and commits it in the finally. For example, with no caller transaction, a bean
     * RuntimeException marks rollback and is rethrown unchanged because txstatus is
     * NO_TRANSACTION. The commit then rolls back, and because returned is false that rollback is
     * only logged, so the bean's exception still reaches the caller.
     */
    private Object invokeRequired (EJBInvocation e, int txstatus,
        boolean isHomeMethod) throws Exception
    {
        Object result = null;
        boolean beganTM = false;
        boolean returned = false;
        boolean markedRollback = false;
        // Only NO_TRANSACTION starts a new transaction. An active or rollback-marked caller
        // transaction is joined as is and is not committed here.
        if (txstatus == Status.STATUS_NO_TRANSACTION) {

            tm.begin();
            
            TyrexTransaction tyrexTX = (TyrexTransaction)tm.getTransaction();
            
            EJBInvocation.setXid(tyrexTX.getXid());
            beganTM = true;

            // Synchronization is registered only on transactions begun here, and only after begin
            // so that the new transaction is current.
            if (!isHomeMethod)
                handleSessionSynchronization (e);
        }

        try {
            
            if (isHomeMethod)
                result = getNext().invokeHomeMethod(e);
            else
                result = getNext().invokeObjectMethod(e);
            
            // returned marks a normal return from the chain. Commit failures are thrown only in
            // that case, so a commit error never replaces a bean exception. The catch passes 1,
            // the Required code, as txtype.
            returned = true;
        } catch (Exception ex) {
            // marks the transaction for rollback on system exceptions
            // and always rethrows
            handleTransactionException(ex, e, txstatus, 1, isHomeMethod);
        } finally {
            if (beganTM) {
                try {
                    // Both xid references are cleared before committing, whatever the outcome of
                    // the call, because this transaction ends here.
                    EJBInvocation.setXid(null);

                    if (e.getInstance() != null) {
                        e.getInstance().setXid(null);
                    }
                    
                    // A rollback at commit of a transaction already marked rollback-only is only
                    // logged; other commit failures after a normal return are thrown to the caller.
                    markedRollback = tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
                    tm.commit();
                    
                } catch (RollbackException rollbackException) {
                    if (getLogger().isInfoEnabled()) {
                        getLogger().logInfo(RB.getString(ContainerManagedTransactionInterceptor.class,
                            "ContainerManagedTransactionInterceptor.rollback",
                                container.getName(), e.getMethodName()));
                    }
                    if (returned && !markedRollback)
                        throwCommitFailure(e, rollbackException);

                } catch (Exception ex) {
                    // other commit failures are reported when the bean returned normally
                    if (returned)
                        throwCommitFailure(e, ex);
                }
            }
        }
        return result;
    }

    /**
     * Always runs the call in its own transaction. A caller transaction is suspended with its xid,
     * and a new transaction is begun, published and committed in the finally. The caller's
     * transaction is resumed in the innermost finally, so it comes back even when the commit
     * throws.
     */
    private Object invokeRequiresNew (EJBInvocation e, int txstatus,
        boolean isHomeMethod) throws Exception
    {
        Object result = null;

        TyrexTransaction suspendedTX = null;
        Xid suspendedXid = null;
        boolean beganTM = false;
        
        if (txstatus == Status.STATUS_ACTIVE
                || txstatus == Status.STATUS_MARKED_ROLLBACK) {
            
            // suspend the transaction
            
            try {
                suspendedXid = EJBInvocation.getXid();
                suspendedTX = (TyrexTransaction)tm.suspend();
                EJBInvocation.setXid(null);
            } catch (Exception ex) {
                getLogger().logError(RB.getString(ContainerManagedTransactionInterceptor.class,
                    "ContainerManagedTransactionInterceptor.requiresNewSuspendFailure",
                     container.getName(), e.getMethodName()));
                handleTransactionException(ex, e);
            } 
        }
        
        Xid newXid = null;
        boolean returned = false;
        boolean markedRollback = false;
        try {

            tm.begin();
            
            newXid = ((TyrexTransaction)tm.getTransaction()).getXid();
            EJBInvocation.setXid( newXid );
            
            beganTM = true;
            
            if (isHomeMethod)
                result = getNext().invokeHomeMethod(e);
            else {
                // Unlike Required, synchronization is registered on every object call, because the
                // transaction here is always new.
                handleSessionSynchronization (e);
                
                result = getNext().invokeObjectMethod(e);
            }
            
            returned = true;
        } catch (Exception ex) {
            // Failures from begin also land here. With beganTM still false, the finally skips the
            // commit but still resumes any suspended transaction.
            handleTransactionException(ex, e);
        } finally {
            
            try { 
                // commit the new transaction
                if (beganTM ) {
                    // As in invokeRequired, a rollback-only mark set before commit makes a
                    // resulting RollbackException only logged rather than thrown to the caller.
                    markedRollback = tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
                    tm.commit();
                }
                
            } catch (RollbackException rollbackException) {
                if (getLogger().isInfoEnabled()) {
                    getLogger().logInfo(RB.getString(ContainerManagedTransactionInterceptor.class,
                        "ContainerManagedTransactionInterceptor.rollback",
                        container.getName(), e.getMethodName()));
                }
                if (returned && !markedRollback)
                    throwCommitFailure(e, rollbackException);
            } catch (Exception ex) {
                ex.printStackTrace ();
                // Other commit failures are printed and, after a normal return, raised as a commit
                // failure. After a bean exception they are dropped, so the bean's exception
                // propagates.
                if (returned)
                    throwCommitFailure(e, ex);
            } finally {
                if (suspendedTX != null) {
                    try {
                        tm.resume(suspendedTX);            
                        TransactionDomainImpl.makeCurrent(tm, suspendedTX);
                        EJBInvocation.setXid(suspendedXid);
                        
                    } catch (Exception ex) {
                        getLogger().logError(RB.getString(ContainerManagedTransactionInterceptor.class,
                            "ContainerManagedTransactionInterceptor.resumeFailure",
                            container.getName(), e.getMethodName ()));
                            
                        handleTransactionException(ex, e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Always ends by throwing: the finally either rethrows ex or replaces it with a rolled-back
     * exception. System exceptions first mark the current transaction rollback-only, while
     * OutsideTransactionScopeException and other checked exceptions count as application
     * exceptions and leave the transaction alone. For example, a remote Required call inside an
     * active caller transaction that throws IllegalStateException marks rollback, passes no
     * rethrow test, is logged, and surfaces as TransactionRolledbackException. With txstatus
     * NO_TRANSACTION, the same exception is rethrown as is.
     */
    public void handleTransactionException (Exception ex, 
        EJBInvocation e, int txstatus, int txtype, boolean isHomeMethod)
        throws Exception
    {
        boolean gotAppException = false;
    
        try {
            if (ex instanceof OutsideTransactionScopeException)
            {
                gotAppException = true;  
            }
            // If the instance threw a system exception, (i.e. including RuntimeException)
            // set the tx to rollback only
            else if (ex instanceof RuntimeException || 
                     ex instanceof RemoteException ||
                     ex instanceof SystemException ||
                     ex instanceof EJBException)
            {
                // A failure to mark rollback is only logged, so the finally still throws for the
                // bean's exception.
                try {
                    tm.setRollbackOnly();
                } catch (Exception ex2) {
                    getLogger().logError(ex2);
                }
            }
            else 
            {
                // assume it's an application exception
                gotAppException = true;
            }
        } finally {
            // If no transaction was active before the method was called, or it
            // was a home method, or an application exception, just rethrow it
            if (txstatus == Status.STATUS_NO_TRANSACTION
                || isHomeMethod || gotAppException
                || (txtype != TX_REQUIRED && txtype != TX_SUPPORTS
                        && txtype != TX_MANDATORY)) {
                
                throw ex;
            } else {
                // For an EJBException, log its cause as well
                if (ex instanceof EJBException) 
                {
                    // The wrapped cause is logged as well as the wrapper, so both appear in the
                    // log.
                    getLogger().logError(
                        ((EJBException) ex).getCausedByException());
                }
                getLogger().logError(ex);
    
                // The caller's transaction was marked for rollback, so report
                // a rolled back transaction
                String message = RB.getString(ContainerManagedTransactionInterceptor.class,            
                    "ContainerManagedTransactionInterceptor.rollback",
                    container.getName(), e.getMethodName());
                    
                if (e.isLocal())
                    throw new TransactionRolledbackLocalException(message);
                else 
                    throw new TransactionRolledbackException(message);
            }
        }
    }
    
    /**
     * Does nothing unless start has set supportsSessionSync to 1, and needs a current transaction.
     * The instance is registered as a synchronization and told afterBegin. Failures are logged but
     * not thrown, so the call goes ahead.
     */
    private void handleSessionSynchronization (EJBInvocation e)
    {
        if (supportsSessionSync == 1) {
            try {
                tm.getTransaction().registerSynchronization(e.getInstance());
                e.getInstance().afterBegin();
            } catch (Exception ex) {
                getLogger().logError(RB.getString(
                    ContainerManagedTransactionInterceptor.class,
                    "ContainerManagedTransactionInterceptor.syncFailure",
                        container.getName ()));
            }
        }
    }

    /**
     * Results are cached per Method. Access to the HashMap is synchronized on it; concurrent first lookups
     * may both compute the value, and they produce the same result.
     */
    private byte getTransactionType (java.lang.reflect.Method method,
        boolean isHomeMethod, boolean isRemote)
    {
        Byte transactionType;
        synchronized (transactionTypes) {
            transactionType = (Byte)transactionTypes.get(method);
        }
        
        if (transactionType == null) {
            // On a cache miss, the attribute comes from the bean's metadata, looked up by method
            // name and parameter types.
            EJBMetaData ejbMetaData = container.getEJBMetaData();
            
            byte methodTransactionType =
                ejbMetaData.getMethodTransactionType (method.getName(),
                    method.getParameterTypes(), isRemote);

            // an unspecified type (6) defaults to Required (1)
            if (methodTransactionType == TX_UNKNOWN)
                transactionType = new Byte(TX_REQUIRED);
            else
                transactionType = new Byte(methodTransactionType);
            
            synchronized (transactionTypes) {
                transactionTypes.put(method, transactionType);
            }
        }

        return transactionType.byteValue();
    }

    /**
     * Reports a failed commit with the rollback message and keeps the commit exception as the
     * cause. Local callers get EJBException and remote callers get RemoteException.
     */
    private void throwCommitFailure (EJBInvocation e, Exception cause) throws Exception
    {
        String message = RB.getString(ContainerManagedTransactionInterceptor.class,
            "ContainerManagedTransactionInterceptor.rollback",
            container.getName(), e.getMethodName());
        if (e.isLocal())
            throw new EJBException(message, cause);
        else
            throw new RemoteException(message, cause);
    }

    // ServiceAdapter methods

    public void start () throws Exception {
        super.start();

        // The check runs only while the flag is negative, so a later start keeps the earlier
        // result.
        if (supportsSessionSync < 0) {
            supportsSessionSync = 0;
            EJBMetaData metaData = container.getEJBMetaData();
            // Only stateful session beans qualify. Entity and stateless session beans leave the
            // flag at 0.
            if (metaData.isSession()) {
                SessionMetaData sessionMeta = (SessionMetaData) metaData;
                if (!sessionMeta.isStateless()) {
                    if (SessionSynchronization.class.isAssignableFrom(container
                            .getBeanClass())) {
                        supportsSessionSync = 1;
                    }                    
                }
            }
        }
    }
}
