package solberel.tyrex.tm.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.Xid;

import jrun.transaction.JRunUserTransaction;

import org.omg.CosTransactions.PropagationContext;

import tyrex.tm.DomainConfigurationException;
import tyrex.tm.TransactionDomain;
import tyrex.tm.TyrexTransactionManager;
import tyrex.tm.impl.DomainConfig;
import tyrex.tm.impl.ThreadContext;

/**
 * The served transaction domain, made ready to begin transactions when it
 * is created, with the server's own UserTransaction, and with the hooks
 * that the server's transaction code needs from it.
 */
public class TransactionDomainImpl extends tyrex.tm.impl.TransactionDomainImpl {

    /** The domains, by their transaction managers. */
    private static Map domains = Collections.synchronizedMap(new HashMap());

    private JRunUserTransaction userTransaction;

    public TransactionDomainImpl(DomainConfig config) throws DomainConfigurationException {
        super(config);
        try {
            // Recovery runs before the domain is registered, so domainOf never returns a domain
            // whose recovery failed. Any failure becomes a DomainConfigurationException.
            recover();
        } catch (Exception e) {
            throw new DomainConfigurationException(e);
        }
        userTransaction = new JRunUserTransaction((TyrexTransactionManager) getTransactionManager());
        domains.put(getTransactionManager(), this);
    }

    public UserTransaction getUserTransaction() {
        return userTransaction;
    }

    /**
     * Returns the domain of the given transaction manager.
     */
    public static TransactionDomain domainOf(TransactionManager tm) {
        return (TransactionDomain) domains.get(tm);
    }

    /**
     * Makes the transaction current on the calling thread, unless it already
     * is, and returns the transaction that was current before (null if none
     * or if nothing changed).
     */
    public static Transaction makeCurrent(TransactionManager tm, Transaction tx) throws SystemException {
        Transaction previous = null;
        // This is an identity comparison: only the very same transaction object counts as already
        // current.
        if (tm.getTransaction() != tx) {
            // The previous transaction is suspended, not ended, and can be resumed later with the
            // returned value.
            previous = tm.suspend();
            try {
                tm.resume(tx);
            } catch (InvalidTransactionException e) {
                // A transaction that cannot be resumed becomes an unchecked exception, and the
                // previous transaction stays suspended.
                throw new IllegalStateException(e.getMessage());
            }
        }
        return previous;
    }

    /**
     * True when the calling thread has a transaction.
     */
    public static boolean hasTransaction() {
        return ThreadContext.getThreadContext().getTransaction() != null;
    }

    /**
     * Creates the local part of a transaction that another server began.
     */
    Transaction recreate(PropagationContext pgContext) throws SystemException {
        return recreateTransaction(pgContext);
    }

    /**
     * Drops the transaction of the given Xid from this domain.
     */
    void forget(Xid xid) {
        forgetTransaction(findTransaction(xid));
    }
}
