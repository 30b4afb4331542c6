package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.xa.Xid;

import solberel.logger.Logger;
import solberel.util.RB;

/**
 * This is the base class for 'local' and 'no' transaction connection wrappers. It provides
 * wrapper classes for managed connection. This class provide minimal support for
 * lifecycle and connection pooling for MCs.
 */
public class JRunConnectionWrapper {

    protected ConnectionManagerImpl connMan = null;
    protected ManagedConnection manConn = null;
    protected Object connectionHandle = null;
    protected Subject subj = null;
    protected ConnectionRequestInfo cxRequestInfo = null;
    protected Logger logger = null;
	 
    /**
     * True if connection is active and hasn't been closed.
     */
    protected boolean active = true;
	
    /**
     * Set while a closed handle is held until its transaction completes, then cleared.
     */
    protected boolean waitForTxClose = false;   // true if must wait for tx close
    protected Xid associatedXid = null;         // transaction ID this connection is associated with

	
    /**
     * Create the managed connection wrapper for the specified connection request.
     */
    public JRunConnectionWrapper(ManagedConnection mc, Subject s, ConnectionRequestInfo cxRequestInfo) {
        this.manConn = mc;
        this.subj = s;
        this.cxRequestInfo = cxRequestInfo;
    }
	
    /**
     * Initialize the wrapper. Make note that we are active and actually get a connection handle.
     */
    public void init(ConnectionManagerImpl cm, Logger logger) {
        this.active = true;
        this.connMan = cm;
        this.logger = logger;
        try {
            // On failure the error is only logged and the handle stays null, so callers must check
            // getConnectionHandle.
            this.connectionHandle = this.manConn.getConnection(this.subj, this.cxRequestInfo);
        } catch (ResourceException e) {
            // connMan is assigned above, before this call, so it is available when the error is
            // logged.
            logger.logError(RB.getString(JRunConnectionWrapper.class, "JRunConnectionWrapper.errorGettingConnectionHandle", connMan.getJndiName()), e);
        }
    }
	
    /**
     * Return the underlying managed connection.
     */
    public ManagedConnection getManagedConnection() {
        return this.manConn;
    }
	
    /**
     * Return connection handle
     */
    public Object getConnectionHandle() {
        return this.connectionHandle;
    }

	
    public Logger getLogger() {
        return this.logger;
    }
	
    /**
     * Destroy the underlying managed connection.
     */
    public void expire() {
        try {
            this.manConn.destroy();
        } catch (ResourceException e) {
            // This message key names the connection handle even though the failure is in destroy.
            logger.logError(RB.getString(JRunConnectionWrapper.class, "JRunConnectionWrapper.errorGettingConnectionHandle"), e);
        }
    }

    /**
     * True if connection is waiting for the current transaction to close.
     */
    public boolean isWaitForTxClose() {
        return this.waitForTxClose;
    }
	
    public void setWaitForTxClose(boolean waitForTxClose) {
        this.waitForTxClose = waitForTxClose;
    }
	
    /**
     * True if connection is active and hasn't been closed.
     */
    public boolean isActive() {
        return this.active;
    }
	
    /**
     * Set the active status
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * If connection is associated with a transaction, return the transaction ID.
     */
    public Xid getAssociatedXid() {
        return associatedXid;
    }
	
    /**
     * Set the transaction ID associated with this connection.
     */
    protected void setAssociatedXid(Xid associatedXid) {
        this.associatedXid = associatedXid;
    }
}
