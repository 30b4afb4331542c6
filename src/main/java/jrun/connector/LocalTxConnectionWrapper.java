package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import solberel.logger.Logger;
import tyrex.tm.TyrexTransaction;
import solberel.util.RB;

/**
 * Listens to its managed connection for close and error events, and to the transaction for
 * completion. The pool return is delayed until the transaction ends.
 */
public class LocalTxConnectionWrapper extends JRunConnectionWrapper implements Synchronization, ConnectionEventListener {

    private Transaction associatedTx = null; // transaction this connection is associated with
    private LocalTxXAResource localXaResource = null;

    public LocalTxConnectionWrapper(ManagedConnection mc, Subject s, ConnectionRequestInfo cxRequestInfo) {
        super(mc, s, cxRequestInfo);
        // Created in the constructor, so the resource captures the logger while it is still null.
        // init assigns the logger only afterwards.
        localXaResource = new LocalTxXAResource(this);
        mc.addConnectionEventListener(this);
    }

    /**
     * Initialize this connection wrapper. Make sure we are associated with the transaction.
     * Make note that we are active and actually get a connection handle.
     */
    public void init(ConnectionManagerImpl cm, Logger logger) {
        super.init(cm, logger);
        try {
            // Called after super.init so that connMan is set before the transaction manager is
            // fetched from it.
            this.associateManagedConnectionWithTM();
        } catch (Exception e) {
            logger.logError(
                RB.getString(LocalTxConnectionWrapper.class, "LocalTxConnectionWrapper.errorAssociatingTx"),
                e);
        }
    }

    /**
     * Find the current transaction for the current thread and associate the managed connection
     * with the transaction. If there is no active transaction, nothing happens.
     */
    public void associateManagedConnectionWithTM() throws Exception {
        // Reset first so that a pooled wrapper never keeps a transaction from an earlier use.
        this.associatedTx = null;
        this.setAssociatedXid(null);
        TransactionManager tm = this.connMan.getTransactionManager();
        // The cast assumes the transaction manager returns Tyrex transactions, because getXid is
        // needed.
        TyrexTransaction tx = (TyrexTransaction)tm.getTransaction();
        // Completed transactions are skipped, so the connection runs unenlisted, just as with no
        // transaction.
        if ((tx != null) && (tx.getStatus() != javax.transaction.Status.STATUS_COMMITTED) && (tx.getStatus() != javax.transaction.Status.STATUS_ROLLEDBACK)) {
            tx.enlistResource(this.getXAResource());
            this.associatedTx = tx;
            this.setAssociatedXid(tx.getXid());
        }
    }

    /**
     * Close the connection handle, which means it's no longer usable. If there is no
     * associated transaction, clean up and return to pool. If the transaction is still
     * running, mark this connection as waiting for the tx to close and when the tx
     * completes, return it to the pool.
     * 
     * @throws Exception
     */
    public void close(int tmFlag) throws Exception {
        // The default branch covers statuses such as committed, rolled back, no transaction and
        // unknown, where the transaction is over, so the connection returns to the pool at once.
        if (this.associatedTx == null) {
            this.cleanup();
        } else {
            switch (this.associatedTx.getStatus()) {
                case javax.transaction.Status.STATUS_ACTIVE:
                case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
                    this.associatedTx.delistResource(this.getXAResource(), tmFlag);
                    break;
                case javax.transaction.Status.STATUS_PREPARED:
                case javax.transaction.Status.STATUS_PREPARING:
                case javax.transaction.Status.STATUS_COMMITTING:
                case javax.transaction.Status.STATUS_ROLLING_BACK:
                    // Completion is already underway, so no delist is done and the wrapper only
                    // waits.
                    break;
                default:
                    this.cleanup();
                    return;
            }
            this.waitForTxClose = true;
            // afterCompletion then cleans up and returns the wrapper to the pool.
            try {
                this.associatedTx.registerSynchronization(this);
            } catch (Exception e) {
                this.waitForTxClose = false;
                this.cleanup();
                throw e;
            }
        }
    }

    /**
     * The resource enlisted in the transaction: the adapter of the local transaction here.
     */
    protected XAResource getXAResource() throws ResourceException {
        return this.localXaResource;
    }

    // =======================================================================
    // Transaction Synchronization Support Methods
    // =======================================================================

    public void beforeCompletion() {
        // Do nothing.
    }

    public void afterCompletion(int status) {
        try {
            // The wrapper is marked inactive first, so a late close from the handle is ignored
            // instead of returning it to the pool twice.
            this.active = false;
            this.cleanup();
            this.waitForTxClose = false;
        } catch (Exception e) {
            logger.logError(RB.getString(LocalTxConnectionWrapper.class, "LocalTxConnectionWrapper.errorCleaningUpConnection", connMan.getJndiName()), e);
        }
    }

    /**
     * Destroy the underlying managed connection.
     */
    public void expire() {
        try {
            this.manConn.destroy();
        } catch (ResourceException e) {
            logger.logError(RB.getString(LocalTxConnectionWrapper.class, "LocalTxConnectionWrapper.errorDestroyingMC"), e);
        }
    }

    // =======================================================================
    // ConnectionEventListener Methods. These are used by the ManagedConnection
    // to notify the wrapper of events.
    // =======================================================================

    /**
     * Done with the connection based on the user's close() call on the connection handle.
     */
    public void connectionClosed(ConnectionEvent event) {
        try {
            // An inactive wrapper has already been cleaned up. Closing it again would return it to
            // the pool a second time.
            if (this.active) {
                this.close(XAResource.TMSUCCESS);
            } else {
                this.logger.logWarning(RB.getString(LocalTxConnectionWrapper.class, "LocalTxConnectionWrapper.ignoreConnectionClose"));
            }
        } catch (Exception e) {
            // This reuses the NoTxConnectionWrapper message key.
            logger.logError(RB.getString(LocalTxConnectionWrapper.class, "NoTxConnectionWrapper.errorClosingConnection", connMan.getJndiName()), e);
        }
    }

    /**
     * Clean up the ManagedConnection and return this wrapper to the pool.
     */
    public void cleanup() throws Exception {
        // The steps run in order: manConn.cleanup first, then the flags are reset, and the wrapper
        // is handed to the pool last so it is never reused while still marked active.
        this.manConn.cleanup();
        this.active = false;
        this.connectionHandle = null;
        this.connMan.setConnInactive(this);
        this.connMan.getCpool().returnObject(this);
    }

    /**
     * A fatal error has occurred. Expire the ManagedConnection.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        ManagedConnection mc = (ManagedConnection)event.getSource();
        // The listener is removed before expiring, so a destroyed connection sends no further
        // events here.
        mc.removeConnectionEventListener(this);
        logger.logError(RB.getString(LocalTxConnectionWrapper.class, "NoTxConnectionWrapper.connectionError", connMan.getJndiName()));
        this.connMan.getCpool().expire(this);
    }

    // Unused ConnectionEventListener callbacks.
    public void localTransactionStarted(ConnectionEvent event) {}
    public void localTransactionCommitted(ConnectionEvent event) {}
    public void localTransactionRolledback(ConnectionEvent event) {}
}
