/*
 * Presents a managed connection's local transaction to a transaction manager as an XAResource.
 * start begins the local transaction and records the Xid. commit and rollback act only for that
 * same Xid object and delegate to the local transaction. prepare always votes OK, recover reports
 * nothing, and timeouts are not supported.
 */
package jrun.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import solberel.logger.Logger;
import solberel.util.RB;

/**
 * This version of the XAResource interface is used by a LocalTransaction
 */
public class LocalTxXAResource implements XAResource {

	private LocalTxConnectionWrapper conWrap = null;
	private ManagedConnection mc = null;
	private Logger logger = null;
	/**
	 * Set only by a start whose begin succeeded. Until then it is null, so commit or rollback with
	 * any non-null Xid fails.
	 */
	private Xid currentTx = null;

	public LocalTxXAResource(LocalTxConnectionWrapper conWrap) {
		this.conWrap = conWrap;
		this.mc = conWrap.getManagedConnection();
		this.logger = conWrap.getLogger();
	}

	public ManagedConnection getManagedConnection() {
		return mc;
	}

	private void assertCurrentTX(Xid xid) throws XAException {
		// This compares object identity, so an equal Xid held in a different instance is rejected
		// with XAER_INVAL.
		if (this.currentTx != xid) {
			throw new XAException(XAException.XAER_INVAL);
		}
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		assertCurrentTX(xid);
		try {
			// onePhase is ignored, and the local transaction commits either way.
			this.mc.getLocalTransaction().commit();
		} catch (ResourceException e) {
			logger.logError(RB.getString(LocalTxXAResource.class, "LocalTxXAResource.errorCommittingLocalTx"), e);
			throw new XAException(XAException.XAER_RMERR);
		}
	}

	public void end(Xid xid, int flags) throws XAException { /* Do Nothing */
	}

	public void forget(Xid xid) throws XAException { /* Do Nothing */
	}

	public int getTransactionTimeout() throws XAException {
		return 0;
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		if (this == xares) {
			return true;
		}
		if (xares == null) {
			return false;
		}
		// Two local resources count as the same manager when their managed connections are equal.
		if (xares instanceof LocalTxXAResource) {
			LocalTxXAResource localXaRes = (LocalTxXAResource) xares;
			ManagedConnection manConn = localXaRes.getManagedConnection();
			if (manConn.equals(this.mc)) {
				return true;
			}
		}
		return false;
	}

	public int prepare(Xid xid) throws XAException {
		// No work is done at prepare; the outcome is decided at commit or rollback.
		return XAResource.XA_OK;
	}

	public Xid[] recover(int flag) throws XAException {
		return new Xid[] {
		};
	}

	public void rollback(Xid xid) throws XAException {
		assertCurrentTX(xid);
		try {
			this.mc.getLocalTransaction().rollback();
		} catch (ResourceException e) {
			logger.logError(RB.getString(LocalTxXAResource.class, "LocalTxXAResource.errorRollingbackLocalTx"), e);
			throw new XAException(XAException.XAER_RMERR);
		}
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		// Returning false tells the caller the timeout was not applied.
		return false;
	}

	/**
	 * currentTx is set only if begin succeeded, so a later commit or rollback reaches only a
	 * local transaction that was begun.
	 */
	public void start(Xid xid, int flags) throws XAException {
		// a failure to begin the local transaction is logged and reported to the caller
		try {
			this.mc.getLocalTransaction().begin();
		} catch (ResourceException e) {
			this.conWrap.getLogger().logError(RB.getString(LocalTxXAResource.class, "LocalTxXAResource.errorBeginningLocalTx"), e);
			throw new XAException(XAException.XAER_RMERR);
		}
		this.currentTx = xid;
	}
}
