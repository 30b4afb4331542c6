package jrun.jms.xa;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.jms.wrapper.enterprise.AbstractSessionWrapper;
import jrun.jms.wrapper.enterprise.ConnectionWrapper;

import solberel.util.RB;
import solberel.util.Trace;

/**
 * JMS XASession Implementation
 * 
 */
public class JRunXASessionImpl extends AbstractSessionWrapper implements JRunXASession {

	/**
	 * indicates whether provider supports XASession 
	 * otherwise we use a non-transactional session and adopt X/Open 
	 * Commit and Rollback Protocols 
	 */
	boolean m_ProviderXASupport;
	
	/**
	 * XASession delegate
	 */
	XASession m_xaDelegate;
	
	/**
	 * Session delegate. This is used in case the 
	 * provider does not support XASession.
	 */
	Session m_Delegate;
	
	/**
	 * Associated JMS XA Connection
	 */
	JRunXAConnection m_XAConn;
	/** 
	 * reference to the XAResource of this Session
	 */
	
	XAResource m_xar;
	
	/**
	 * Initialize the WrapperXASession
	 */
	private void init() {
		// Clears every field so both constructors start from the same state; the session status of
		// -1 is replaced by 3 once construction ends.
		m_xaDelegate = null;
		m_ProviderXASupport = false;
		m_Delegate = null;
		setSessionStatus(-1);
		m_xaDelegate = null;
		m_xar = null;
		m_XAConn = null;
		this.setTransactionInProgress(false);
	}
	
	/**
	 * Default Constructor 
	 */
	public JRunXASessionImpl() {
		init();
		setSessionStatus(3);
	}
	
	/**
	 * @param session  associated JMS session delegate
	 * @param xaConnection   associated XAConnection
	 * @throws JMSException
	 */
	public JRunXASessionImpl(Session session, JRunXAConnection xaConnection) throws JMSException {
		init();
		if (session != null) {
		    // the session is always used as a plain (non-XA) delegate
                m_ProviderXASupport = false;
                m_Delegate = session;
		}
		m_XAConn = xaConnection;
		setSessionStatus(3);
	}
	
	/**
	 * @see jrun.jms.xa.JRunXASession#setDelegate(javax.jms.Session)
	 */
	public void setDelegate(Session session) throws JMSException {
		m_ProviderXASupport = false;
		m_Delegate = session;
	}
/**
 * associate a XAConnection with this session
 */
	public void setConnectionWrapper(ConnectionWrapper cw) {
	    m_XAConn = (JRunXAConnection)cw;
    }
	/**
	 * @see jrun.jms.xa.JRunXASession#getDelegate()
	 */
	public Session getDelegate() {
		return m_Delegate;
	}
	/**
	 * @see jrun.jms.xa.JRunXASession#getXADelegate()
	 */
	public XASession getXADelegate() {
		return (this.m_ProviderXASupport) ? m_xaDelegate : null;
	}

	/**
	 * @see jrun.jms.xa.JRunXASession#getXAResource()
	 */
	public XAResource getXAResource() {
	    // While a transaction is in progress the same XAResource is handed back, so repeated
	    // enlistment keeps one resource per session.
	    if (getTransactionInProgress() && m_xar != null) {
	        if (Trace.jmswrapper) {
	            Trace.trace(RB.getString(this, "jms.xa.trace.GetXAResource"));
	        }
	        return m_xar;
	    }
	    // A new JRunXAResource replaces any earlier one, so the transaction-in-progress flag is
	    // cleared and then set again around its creation.
	    setTransactionInProgress(false);
		m_xar = new JRunXAResource(this);
		setTransactionInProgress(true);
		return m_xar;
	}

	/**
	 * check before receiving a message; always allows it
	 */
	public boolean preMessageProcess() throws JMSException {
	    return true;
	}
	/**
	 * check after receiving a message; always returns false
	 */
	public boolean postMessageProcess(boolean success) throws JMSException {
	    return false;
	}
	/**
	 * @see javax.jms.Session#commit
	 * @throws TransactionInProgressException
	 */
	public void commit() throws JMSException {
	    // Local commit is only allowed outside an XA transaction; inside one, completion must go
	    // through the XAResource.
	    if (!getTransactionInProgress())
	        super.commit();
	    else
	        throw new TransactionInProgressException(RB.getString(this,
	                "Jms.Xa.UnsupportedTransactionCall"));
	}

	/**
	 * @see javax.jms.Session#rollback
	 * @throws TransactionInProgressException
	 */
	public void rollback() throws JMSException {
	    // Same rule as commit: a local rollback during an XA transaction throws
	    // TransactionInProgressException.
	    if (!getTransactionInProgress()) {
			super.rollback();
		} else {
			throw new TransactionInProgressException(RB.getString(this,
			"Jms.Xa.UnsupportedTransactionCall"));
		}
	}
	
	/**
	 * An XA session always reports itself as transacted, unless it is closed.
	 */
	public boolean getTransacted() throws JMSException {
		if (this.isClosed()){
			throw new javax.jms.IllegalStateException(
					RB.getString(this, "jms.xa.ClosedSession"));
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#close()
	 */
	public void close() throws JMSException {
	    // A status of 1 means already closed, so a second close does nothing.
	    if (getSessionStatus() == 1)
	        return;
	    // During a transaction the session is only marked, and the real close is left to
	    // cleanUpSession once the transaction ends.
	    if (getTransactionInProgress()) {
	        markClosed();
	    }
	    else {
	        if (m_xaDelegate != null) {
	            m_xaDelegate.close();
	        }
	        if (m_Delegate != null) {
	            m_Delegate.close();
	        }
	        super.close();
	        // The connection is told last, after the delegates and the wrapper have been closed.
	        m_XAConn.onSessionClose(this);
	    }
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#run()
	 */
	public void run() {
		super.run();
		// Runs whichever delegate is in use; with no delegate set, this throws
		// NullPointerException.
		if (m_ProviderXASupport){
		    m_xaDelegate.run();
		} else {
			m_Delegate.run();
		}
	}
	
	/**
	 * Called when a transaction ends; a status of 5 means a close was deferred, so the session is
	 * closed now.
	 */
	public void cleanUpSession() throws JMSException {
	    m_xar = null;
	    setTransactionInProgress(false);
	    if (getSessionStatus() == 5) {
	        close();
	    }
	}
	
	/**
	 * Forgets any active branch on the session's own resource type; an XAException here is
	 * swallowed.
	 */
	public void cleanUp() {
	    JRunXAResource _xar = null;
	    if (m_xar != null) {
			if ( m_xar instanceof JRunXAResource  ) {
				try {
					_xar = (JRunXAResource)m_xar;
					if (_xar.isActive()) {
						_xar.forget(_xar.getActive());
					}
					setTransactionInProgress(false);
				} catch (XAException e) {
				}
			} 
	    }
	}
	
	public boolean sameTransaction(Xid xid) throws JMSException {
	    boolean _same = false;
	    // Outside a transaction, or with no resource, the answer is always false; with a resource
	    // of another type it is always true.
	    if (getTransactionInProgress() && m_xar != null) {
		    if (m_xar instanceof JRunXAResource) {
				JRunXAResource _xar = (JRunXAResource)m_xar;
		    	if (_xar.isActive()) {
	
					if (xid != null && _xar.sameActiveTransaction(xid))
						_same = true;
		    	}
		    }
		    else {
		        _same = true;
		    }

	    }
	    return _same;
	}
}
