/*
 * Adapts one pooled JDBC connection to the XA protocol so a transaction manager can drive it,
 * while the work itself runs as a local transaction on the single physical connection. The
 * resource holds at most one current Xid: start sets it and registers it with the datasource,
 * prepare only checks that the connection is valid, and commit or rollback finish the local
 * transaction and then call forget. forget clears the Xid and either parks it on the connection
 * for a later resume or deregisters it from the datasource.
 */
package jrun.sql;

import java.sql.SQLException;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.util.RB;

/**
 * XAResource wrapping a pooled JRun connection.
 */
public class ConnectionXAResource implements XAResource {
    /**
     * Xid of the transaction this resource is working in, or null when idle; start requires null,
     * so transactions never nest on one resource.
     */
    private Xid currentTransaction;
    private JRunConnection pooledCon;
    private JRunDataSource datasource;
    /**
     * Stored by setTransactionTimeout and returned by getTransactionTimeout; nothing else here
     * reads it.
     */
    private int timeout;
	/**
	 * Set by a successful prepare and cleared by two-phase commit, rollback and forget; recover
	 * reports the current Xid only while it is true.
	 */
	private boolean prepared = false;
    
	private Logger logger; 

    /**
     * The datasource is not set here; setJRunDataSource must be called before start, commit,
     * rollback or forget reach it.
     */
    public ConnectionXAResource(JRunConnection con) {
        this.pooledCon = con;
        this.logger = JRun.getLogger();
    }
    
    public JRunConnection getJRunConnection() {
        return this.pooledCon;
    }
    
    public void setJRunConnection(JRunConnection scon) {
        this.pooledCon = scon;
    }
    
    public JRunDataSource getDataSource() {
        return this.datasource;
    }
    
    public void setJRunDataSource(JRunDataSource ds) {
        this.datasource = ds;
    }
    
    
    public boolean isActive() {
        if (this.currentTransaction != null)
            return true;
        return false;
    }
    
    /**
     * Throws XAER_PROTO when idle instead of returning null.
     */
    public Xid getActive() throws XAException {
        
        if (!isActive()) {
            throw new XAException(XAException.XAER_PROTO);
        }
        
        return this.currentTransaction;
    }
    
    /**
     * Passes when xid is the same object as the current Xid or equal to it; a null xid passes only
     * while no transaction is current.
     */
    private void assertCurrentTX(Xid xid) throws XAException {
        if (this.currentTransaction != xid
                && (this.currentTransaction == null || !this.currentTransaction.equals(xid))) {
            throw new XAException( XAException.XAER_INVAL );
        }
    }
    
    private void assertKnownTX(Xid xid) throws XAException {
        if (this.currentTransaction != xid && datasource.transactionExists(xid)) {
            throw new XAException(XAException.XAER_NOTA);
        }
    }
    
    private void assertPreparedTX(Xid xid) throws XAException {
        if (!this.prepared) {
            throw new XAException(XAException.XAER_PROTO);
        }
    }
    
    
    private void assertNullTX() throws XAException {
        if (this.currentTransaction != null) {
            throw new XAException(RB.getString(ConnectionXAResource.class, "ConnectionXAResource.noNested"));
        }
    }
    
    
    /**
     * One-phase commit skips the prepared check; two-phase commit requires an earlier successful
     * prepare and clears the flag before committing.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        assertCurrentTX(xid);
        
        if (!onePhase) {
            //2-phase
            assertPreparedTX(xid);
            this.prepared = false;
        }
        
        // A missing or closed connection aborts with XA_RBROLLBACK; if isClosed itself throws
        // SQLException the check is skipped and the commit is attempted anyway.
        try {
            if (this.pooledCon == null || 
                this.pooledCon.getPhysicalConnection().isClosed()) {
                throw new XAException(XAException.XA_RBROLLBACK);
            }
        }
        catch (SQLException sqle){
            // the driver might not support this method
        }
        
        try {
            this.pooledCon.getPhysicalConnection().commit();
            // Runs only after the physical commit succeeds, clearing and deregistering the Xid.
            forget(xid, TMSUCCESS);

			if (logger != null && logger.isDebugEnabled())
				logger.logDebug(RB.getString(ConnectionXAResource.class, "ConnectionXAResource.commit", datasource.getPoolName()));

        }
        catch (SQLException sqle) {
            //something happended so we might catch exception
            //due to broken connection. We rather close
            //connection. all exceptions neglected.
            try {
                // On commit failure the pooled connection is closed, falling back to closing the
                // physical connection, and the failure is reported as a heuristic rollback; the
                // Xid stays current because forget is never reached.
                this.pooledCon.close();
            }
            catch (SQLException sqle2) {
                try {
                    this.pooledCon.getPhysicalConnection().close();
                }
                catch (SQLException sqle3) { }
            }
            throw new XAException(XAException.XA_HEURRB);
        }
    }
    
    /**
     * Only TMSUSPEND changes state, by parking the Xid on the connection through forget; TMSUCCESS
     * and TMFAIL leave the Xid current so a later prepare, commit or rollback still matches it.
     */
    public void end(Xid xid, int flags) throws XAException {
        assertCurrentTX(xid);
        switch( flags ) {
        case TMSUSPEND:
            forget( xid, TMSUSPEND);
            break;
        case TMFAIL:
        case TMSUCCESS:
            break;
        default:
            throw new XAException( XAException.XAER_INVAL );
        }
    }
    
    public void forget(Xid xid) throws XAException {
        forget(xid, TMSUCCESS);
    }
    
    /**
     * Clears the current transaction; a suspend flag parks it on the
     * pooled connection, any other flag deregisters it from the datasource.
     *
     * @param xid
     * @param flag
     *
     * @exception XAException
     */
    public void forget(Xid xid, int flag) throws XAException{
        assertCurrentTX(xid);
        //null it.
        this.currentTransaction = null;
        if (flag == TMSUSPEND) {
            try {
                this.pooledCon.suspend(xid);
            }
            catch (Exception e) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        } else {
            this.datasource.deregisterTransaction(this, xid, flag);

            // A connection under transaction-manager control is released from it and fires its
            // close event once the transaction is over.
            if (this.pooledCon.isTmControlled()) {
                this.pooledCon.setTmControlled(false);
                this.pooledCon.sendCloseEvent();
            }
        }
        
        this.prepared = false;
    }
    
    
    /**
     * Does no database work: it returns XA_OK and marks the resource prepared when the pooled
     * connection exists and reports valid. An exception from the validity check closes the
     * connection and throws XA_RBROLLBACK; a missing or invalid connection yields XAER_NOTA.
     */
    public int prepare(Xid xid) throws XAException {
        assertCurrentTX(xid);
        
        try {
            if (this.pooledCon != null && this.pooledCon.isValid()) {
                //everything is looking good
                this.prepared = true;
                return XA_OK;
            } 
        }
        catch (Exception sqle) {
            try {
                this.pooledCon.close();
            } catch (Exception e) { }
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        
        //pooled connection is missing or no longer valid.
        throw new XAException(XAException.XAER_NOTA);
    }
    
    /**
     * The flag argument is ignored; the result holds the current Xid while prepared and is empty
     * otherwise.
     */
    public Xid[] recover(int flag) throws XAException {
        if (this.prepared) {
            return new Xid[] { this.currentTransaction };
        } else {
            return new Xid[0];
        }
    }
    
    public void rollback(Xid xid) throws XAException {
        assertCurrentTX(xid);
        
        try {
            // Cleared first so the flag is reset even if the physical rollback fails.
            this.prepared = false;
            this.pooledCon.getPhysicalConnection().rollback();
            forget(xid, TMSUCCESS);

            if (logger != null && logger.isInfoEnabled()) 
            	logger.logInfo(RB.getString(ConnectionXAResource.class, "ConnectionXAResource.rollback", datasource.getPoolName()));
        }
        catch (SQLException sqle) {
            // On failure the Xid is cleared and deregistered directly rather than through forget,
            // and the pooled connection reference is dropped after closing it.
            sqle.printStackTrace();
            try {
            	this.pooledCon.close();
            } catch (Exception e) { }
            this.currentTransaction = null;
            this.datasource.deregisterTransaction(this, xid, TMSUCCESS);
            this.pooledCon = null;
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }
    
    /**
     * TMNOFLAGS and TMJOIN both disable auto-commit and register the Xid with the datasource; a
     * new branch must not yet be known there (else XAER_DUPID), while a join requires that it is
     * (else XAER_NOTA). TMRESUME needs the Xid suspended on this connection and known to the
     * datasource, and does not register it again.
     */
    public void start(Xid xid, int flags) throws XAException {
        assertNullTX();
        
        switch (flags) {
        case TMNOFLAGS:
            //referencing a xid
            if (this.datasource.transactionExists(xid)) {
                //the tm created a duplicate
                throw new XAException(XAException.XAER_DUPID);
            }
            //Ok. we've situation new
            try {
                // Turning off auto-commit is what lets the later commit or rollback on the
                // physical connection cover every statement of the transaction.
                this.pooledCon.getPhysicalConnection().setAutoCommit(false);
            }
            catch(Exception e) {
        		if (logger != null && logger.isErrorEnabled()) 
        			logger.logError(RB.getString(ConnectionXAResource.class, "ConnectionXAResource.autoCommitError", datasource.getPoolName()), e);
                throw new XAException(XAException.XAER_RMERR);
            }

            this.currentTransaction = xid;
            this.datasource.registerTransaction(this, xid);
            break;
        case TMJOIN:
            //for joining needs that existence
            if (!this.datasource.transactionExists(xid)){
                throw new XAException(XAException.XAER_NOTA);
            }

            try {
                this.pooledCon.getPhysicalConnection().setAutoCommit(false);
            }
            catch(Exception e) {
                throw new XAException(XAException.XAER_RMERR);
            }

            currentTransaction = xid;
            this.datasource.registerTransaction(this, xid);
            break;
        case TMRESUME:
            //we need suspended transaction
            if (!this.pooledCon.hasSuspended(xid)) {
                throw new XAException(XAException.XA_NOMIGRATE);
            }
            
            //valid transaction
            if(!this.datasource.transactionExists(xid))
                throw new XAException(XAException.XAER_INVAL);
            
            // Ok resume with its connection
            try {
                // The connection first restores the suspended Xid, then auto-commit is disabled
                // again before the Xid becomes current.
                this.pooledCon.resume(xid);
                this.pooledCon.getPhysicalConnection().setAutoCommit(false);
            } catch(Exception e) {
                throw new XAException(XAException.XAER_RMERR);
            }
            this.currentTransaction = xid;
            break;
        default:
        	throw new XAException(XAException.XAER_INVAL);
        }
    }
    
    /**
     * Two resources count as the same resource manager only when their pooled connections are
     * equal; any other XAResource type is treated as different.
     */
    public boolean isSameRM(XAResource xares) throws XAException {
        //TODO: get datasources for both and compare reference
        if (xares instanceof ConnectionXAResource) {
            ConnectionXAResource pxa = (ConnectionXAResource)xares;
            if (pxa.getJRunConnection().equals(getJRunConnection()))
                return true;
        }
        
        return false;
    }
    
    public int getTransactionTimeout() throws XAException {
        return this.timeout;
    }
    
    /**
     * Negative values are rejected, zero is accepted. While a transaction is current the value is
     * also passed to the datasource's transaction manager, with any failure there ignored; the
     * value is then stored and true returned.
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
    	if (seconds < 0) {
    		throw new XAException(XAException.XAER_INVAL);
    	}
    	
        if (currentTransaction != null) {
            try {
                TransactionManager tm = this.datasource.getTransactionManager();
                tm.setTransactionTimeout(seconds);
            } catch (Exception e) {
            }
        }

        this.timeout = seconds;
        return true;
    }

}
