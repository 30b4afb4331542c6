package jrun.jms.xa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import solberel.util.FastHashtable;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * <code>XAResource</code> that drives the transaction of the session
 * delegate of a single <code>JRunXASession</code>.
 * <p>
 * Recorded states of a transaction: 0 started, 7 ended successfully,
 * 1 ended with failure, 2 prepared, 5 preparation failed,
 * 9 unknown when prepared.
 */
public class JRunXAResource implements javax.transaction.xa.XAResource {

    /**
     * Flows recorded in recordedTransactions: start 0, then end 7 or 1, prepare 7 to 2, or 5 on
     * failure, and 9 for an xid never seen.
     */
    JRunXASession m_xaSession;

    Session m_session;

    /**
     * The xid of the current transaction that is active.
     */
    private Xid currentTransaction;

    /**
     * The suspended txID
     */
    private Xid suspendedTransaction;

    /**
     * A table where the encountered Xids are recorded with the
     * associated state.
     */
    private Hashtable recordedTransactions;

    /**
     * The transaction timeout, it is set but not used
     */
    private int timeout;

    /**
     * Construct a <code>JRunXAResource</code> instance attached to the
     * given <code>JRunXASession</code> instance.
     *
     * @param xaSession the session the XAResource is supposed to be attached to.
     */
    public JRunXAResource(JRunXASession xaSession) {
        m_xaSession = xaSession;
        // The delegate is read once, here. Later calls to setDelegate on the session, or to
        // setXASession, do not change which session commit and rollback act on.
        m_session = xaSession.getDelegate();
        recordedTransactions = new FastHashtable(1);
    }

    /**
     * Gets the <code>JRunXASession</code> that is the recource for the
     * <code>XAResource</code>.
     */
    public JRunXASession getJRunXASession() {
        return m_xaSession;
    }

    /**
     * Only the session used for cleanup and isSameRM changes; m_session keeps pointing at the
     * first session's delegate.
     */
    public void setXASession(JRunXASession xaSession) {
        m_xaSession = xaSession;
    }

    //
    // XaResource
    //

    /**
     * Returns the active state
     */
    public boolean isActive() {
        if ( currentTransaction != null )
            return true;
        else
            return false;
    }

    /**
     * Returns the xid of the transaction of the current transaction only if
     * it has been started before.
     */
    public Xid getActive() throws XAException {
        if ( !isActive() )
            throw new XAException(XAException.XAER_PROTO);
        return currentTransaction;
    }

    /**
     * Asserts the given xid is the transaction of the current transaction
     * otherwise throws the correct XAException.
     */
    private void assertCurrentXA(Xid id) throws XAException {
        // This compares references, not equals(), so an equal Xid in a different object is
        // rejected with XAER_NOTA.
        if ( currentTransaction != id )
            throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * Asserts the given xid is known otherwise throws the correct
     * XAException.
     */
    private void assertKnownXA(Xid id) throws XAException {
        // The current xid is matched by reference, but recorded ones are looked up through
        // Hashtable, which uses equals() and hashCode().
        if ( currentTransaction  != id
                && !recordedTransactions.containsKey(id))
            throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * Asserts the given id has already been prepared and that no changes
     * have occured on its behalf since preparation.
     */
    private void assertPreparedXA(Xid xid) throws XAException {
        // For all recordedTransactions
        for ( Enumeration enumera = recordedTransactions.keys();
                enumera.hasMoreElements(); ) {
            // Try to find the given xid
            Xid known = (Xid) enumera.nextElement();
            // The lookup uses equals() instead of a hash lookup, so the result matches a get on
            // the table.
            if ( known.equals(xid) ) {
                // Extract information about this xid.
                int flags = ( (Integer) recordedTransactions.get(known) ).intValue();
                // Make sure the state is prepared
                if ( flags == 2 )
                    return;
                // get out of here because an prepared xa cant have changed
                throw new XAException(XAException.XAER_PROTO);
            }
        }
        // The xa is unknown
        throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * Asserts that no transaction is currently active, as nesting is not allowed.
     */
    private void assertNullXA() throws XAException {
        // A suspended transaction does not block start here; only the active one does.
        if ( currentTransaction != null )
            throw new XAException(RB.getString(this, "jms.xa.NoNestedTx"));
    }

    /**
     * Records the given xid with the specified flags
     */
    private void record(Xid xid, int flags) {
        recordedTransactions.put(xid, new Integer(flags));
    }

    /**
     * This gets called by the transaction manager when the given xid
     * (global transaction id) has to be committed. If <code>onePhase</code>
     * is true this Resource has that knowledge and acts acordingly.
     *
     * @param xid the id of the global transaction to commit
     * @param onePhase tells you whether this resource was the only one within a transaction
     * @exception XAException Various possible cases, consult the docs of the exception.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        // One-phase commit skips prepare, so any known xid is accepted, even one ended with TMFAIL
        // (state 1).
        if (onePhase)
            // This id has to be known
            assertKnownXA(xid);
        else {
            // Assert the xid is prepared
            assertPreparedXA(xid);
        }
        try {
            // Throwing XAER_RMFAIL inside the try still runs forget, so the xid is dropped even
            // when nothing was committed.
            if ((m_xaSession != null) && (m_session != null)
                && m_session.getTransacted())
                // Try to commit the work of this particular transaction
                m_session.commit();
            else
                throw new XAException(XAException.XAER_RMFAIL);
        } catch (JMSException jmse) {
            if (Trace.jmsxa) {
                Trace.trace("Got jms exception upon session commit:" + jmse);
                jmse.printStackTrace();
            }
            // forget in finally runs after this and can replace this exception with its own
            // XAER_NOTA if the xid is no longer known.
            throw new XAException(XAException.XAER_RMERR);
        } finally {
            // cleans up remembered internal data
            forget(xid);
        }
    }

    /**
     * This method is called when work on the given transaction ends.
     *
     * @param xid
     * @param flags TMFAIL, TMSUSPEND or TMSUCCESS
     * @exception XAException consult the XAException documentation.
     */
    public void end(Xid xid, int flags) throws XAException {
        if (Trace.jmsxa)
            Trace.trace("Entering JRunXAResource.end(..), xid = " +
                        xid + ", flgs = " + flags);
        // Throw correct XAExceptions if the xids gotten just now are
        // not actively supposed to be used here.
        assertCurrentXA(xid);
        // Take action according to the flags passed.
        switch (flags) {
        // Were notified that the global transaction has to be suspended.
        case XAResource.TMSUSPEND:
            // so save the state and be ready to resume
            suspendedTransaction = currentTransaction;
            // The suspended xid stays recorded with its old state; only TMRESUME with the same
            // reference brings it back.
            currentTransaction = null;
            break;
            // Were told that work in the current transaction is ok.
        case XAResource.TMSUCCESS:
            // Record that the work here is ok
            record(currentTransaction, 7);
            break;
            // The work in the current transaction failed.
        case XAResource.TMFAIL:
            // record the transaction xid as failed
            record(currentTransaction, 1);
            break;
        default:
            // Throw exception to indicate invalid flags.
            throw new XAException(XAException.XAER_INVAL);
        }
        currentTransaction = null;
        if (Trace.jmsxa)
            Trace.trace("Leaving JRunXAResource.end(..), xid = " +
                        xid + ", flgs = " + flags);
    }

    /**
     * Forgets about the given transaction and cleans up the
     * associated session.
     *
     * @param xid the global transaction id
     * @exception XAException if this resource was never enlisted before
     *     in a transaction
     */
    public void forget(Xid xid) throws XAException {
        if (Trace.jmsxa)
            Trace.trace("Entering JRunXAResource.forget(..), xid = " + xid);
        // Throws an XAException if the Xid is not known
        assertKnownXA(xid);
        // This clears both slots whatever xid was passed, so forgetting any known xid also drops
        // the active and suspended ones.
        currentTransaction = null;
        suspendedTransaction = null;
        try {
            // Failures are only traced; the xid is still removed in finally so the table cannot
            // keep stale entries.
            m_xaSession.cleanUpSession();
        } catch (Exception jmse) {
            if (Trace.jmsxa) {
                Trace.trace("Exception in JRunXAResource.forget(..): " + jmse);
                jmse.printStackTrace();
            }
        } finally {
            // Now forget about the xid related work
            recordedTransactions.remove(xid);
        }
        if (Trace.jmsxa)
            Trace.trace("Leaving JRunXAResource.forget(..), xid = " + xid);
    }

    /**
     * Prepare this resource for a two phase commit.
     *
     * @return XA_OK
     * @exception XAException throws code those defined.
     */
    public int prepare(Xid xid) throws XAException {
        // Look for the given xid
        for ( Enumeration enumera = recordedTransactions.keys();
                enumera.hasMoreElements(); ) {
            // Try to find the Xid
            Xid known = (Xid) enumera.nextElement();
            if ( known.equals(xid) ) {
                int flags = ( (Integer) recordedTransactions.get(known)).intValue();
                // Indicate that we are all prepared and keep these way
                // until commit or rollback gets called.
                if (flags == 7) {
                    // A JMSException from getTransacted falls through to state 5, the same as a
                    // missing session.
                    try {
                        if ( (m_xaSession != null)
                                && m_session.getTransacted()) {
                            record(xid, 2);
                            return XAResource.XA_OK;
                        }
                    } catch (JMSException ignore) {}
                    record(xid, 5);
                    throw new XAException(XAException.XAER_RMFAIL);
                } else
                    throw new XAException(XAException.XAER_PROTO);
            }
        }
        // An unknown xid is recorded as 9, so it stays in the table; a later start with TMNOFLAGS
        // for it fails with XAER_DUPID.
        record(xid, 9);
        throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * Returns those transactionIds that have been prepared for commitment.
     *
     * @return the xids that are prepared
     * @exception XAException
     */
    public Xid[] recover(int flag) throws XAException {
        // The flag argument is ignored; every call returns all xids in state 2. An empty table
        // gives an empty array, never null.
        ArrayList alx = new ArrayList();
        // Loop over all recorded transactions
        for ( Enumeration enumera = recordedTransactions.keys();
                enumera.hasMoreElements(); ) {
            Xid known = (Xid) enumera.nextElement();
            int flags = ( (Integer) recordedTransactions.get(known)).intValue();
            if (flags == 2) // prepared
                alx.add(known);
        }
        return (Xid[]) alx.toArray(new Xid[alx.size()]);
    }

    /**
     * This method is called to tell that work done in the given
     * transaction has to be rolled back.
     *
     * @param xid
     * @exception XAException
     */
    public void rollback(Xid xid) throws XAException {
        // The xid has to be known
        assertKnownXA(xid);
        // forget in finally always runs, so the xid is dropped even when the provider rollback
        // fails with XAER_RMERR.
        try {
            // Do rollback
            m_session.rollback();
        } catch (JMSException jmse) {
            // Exception on rollback
            throw new XAException(XAException.XAER_RMERR );
        } finally {
            // XA has been rolledback, forget about the work
            forget(xid);
        }
    }

    /**
     * This method is invoked by the TM to indicate that work in the given
     * transaction is going to begin.
     *
     * @param xid the global tx-id
     * @param flags resumption and/or begin
     * @exception XAException
     */
    public void start(Xid xid, int flags) throws XAException {
        if (Trace.jmsxa)
            Trace.trace("Entering JRunXAREsource.start(), xid = " + xid + ", flags = " + flags);
        // Nesting is not allowed, therefore the current transaction
        // has to be void.
        assertNullXA();
        switch (flags) {
        case XAResource.TMNOFLAGS:
            // Any recorded state counts as a duplicate, including 9 left behind by prepare on an
            // unknown xid.
            if (recordedTransactions.containsKey(xid))
                throw new XAException(XAException.XAER_DUPID);
            currentTransaction = xid;
            // register this xid
            record(xid, 0);
            break;
            // Begin join
        case XAResource.TMJOIN:
            if (recordedTransactions.containsKey(xid))
                currentTransaction = xid;
            else
                throw new XAException(XAException.XAER_NOTA);
            break;
            // Begin resume
        case XAResource.TMRESUME:
            // This compares references, so the transaction manager has to pass the same Xid object
            // it used for TMSUSPEND.
            if (xid == suspendedTransaction) {
                currentTransaction = xid;
                suspendedTransaction = null;
                // Reset the flags, so that work may be done in that xid
                record(xid, 0);
            } else
                throw new XAException(XAException.XA_NOMIGRATE);
            break;
        default:
            throw new XAException(XAException.XAER_INVAL);
        }
        if (Trace.jmsxa)
            Trace.trace("Leaving JRunXAREsource.start(), xid = " + xid + ", flags = " + flags);
    }

    /**
     * This method is called by the TM to find out if this <code>XAResource</code>
     * is the same as the given one.
     *
     * @param rsrc the other XA resource to compare itself to.
     *
     * @return true if the other resource is a <code>JRunXAResource</code>
     * attached to an equal <code>JRunXASession</code>
     *
     * @exception XAException
     */
    public boolean isSameRM(XAResource rsrc) throws XAException {
        if (rsrc instanceof JRunXAResource) {
            JRunXAResource pxa = (JRunXAResource) rsrc;
            // compare the sessions both resources are attached to
            if (pxa.getJRunXASession().equals(getJRunXASession()))
                return true;
        }
        return false;
    }

    /**
     * Gets the timeout for transactional statements executed with this
     * <code>XAResource</code>.
     *
     * @return the timeout that was last set
     *
     * @exception XAException
     */
    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    /**
     * Sets the timeout for the use of this ressource inside of a transaction.
     * <br><i>Note:</i> This method at the moment does nothing but remember the
     * set value and has no effect.
     *
     * @param seconds The timeout to be set in seconds.
     * @return Always returns <code>true</code>.
     *
     * @exception XAException
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        this.timeout = seconds;
        return true;
    }

    /**
     * Compares the global transaction id of the given xid with the one
     * of the currently active transaction.
     *
     * @return true if the two xid are the same
     */
    public boolean sameActiveTransaction(Xid xid) {
        // True only when both global ids have the same length and the same bytes; branch
        // qualifiers are not compared.
        boolean _retVal = true;

        byte[] _etalon, _global = null;
        _etalon = null;
        if (currentTransaction != null) 
            _etalon = currentTransaction.getGlobalTransactionId();
        // Throws NullPointerException for a null xid; sameTransaction checks for null before
        // calling this.
        _global = xid.getGlobalTransactionId();
        if (_etalon != null && _etalon.length == _global.length) {
            // The loop walks from the last byte down to index 0 and stops at the first difference.
            for (int i = _etalon.length; i-- > 0;)
              if (!(_etalon[i] == _global[i])) {
                _retVal = false;
                break;
              }
        } else
            _retVal = false;

        return _retVal;
    }
}
