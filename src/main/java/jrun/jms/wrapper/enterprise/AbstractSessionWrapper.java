/*
 * Wraps a JMS session so that one object serves as a plain, topic and queue session, and checks
 * its own state before each delegated call. Each message and destination factory method rejects a
 * closed session, then forwards to getDelegate(), casting to QueueSession or TopicSession where
 * needed. Transaction state lives in m_TransactioninProgress and m_sessionStatus.
 * handleTransaction enlists the XA resource with a passed transaction and sets the flag, after
 * which commit and rollback refuse to act locally. Before enlistment, a session still in
 * STATUS_MESSAGE_PROCESSING has its local work committed through autoCommit.
 */
package jrun.jms.wrapper.enterprise;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.jms.core.util.JRunServiceHelper;

import solberel.util.RB;

import tyrex.tm.TyrexTransaction;

public abstract class AbstractSessionWrapper implements SessionWrapper, Session, TopicSession, QueueSession {


    /**
     * Transacted-attribute values; within this class only AUTO_COMMIT_TRUE is read, as the
     * starting value of m_realTimeTransactedAttribute.
     */
    public final static int AUTO_COMMIT_TRUE 			=   0;
    public final static int AUTO_COMMIT_FALSE			=   1;
    public final static int DT_PROCESSING				=   2;
    public final static int INITIAL						=  -1;

    /**
     * Values that the transaction methods store in m_sessionStatus; close and markClosed store 1
     * and 5 in the same field, and isClosed checks for those two.
     */
    public final static int STATUS_MESSAGE_PROCESSING   = 100;
    public final static int STATUS_READY_FOR_MESSAGE_PROCESSING = 101;


    /**
     * Cleared by rollback to signal that message processing stops; no other method in this class
     * writes it.
     */
    protected boolean m_startMsgProcess = false;


    /**
     * Changed only through setTransactionInProgress; handleTransaction sets it true after a
     * successful enlistment, and no method in this class sets it back to false.
     */
    private boolean m_TransactioninProgress 	= false;
    private int m_realTimeTransactedAttribute   = AUTO_COMMIT_TRUE;
    /**
     * Recorded by SetInitialTransactionAttributes; isAutoCommit, commit and rollback read the
     * transacted flag, and isAutoCommit also reads the acknowledgement mode.
     */
    private boolean m_initialTransacted			= false;
    private int m_initialMessageAcknMode 		= Session.DUPS_OK_ACKNOWLEDGE;
    /**
    * Container where the Session wrapper is associated
    */
    private ConnectionWrapper   m_cw;


    /**
     * Package-private with no initializer, so it starts at 0, which matches none of the named
     * status values and which isClosed treats as open.
     */
    int     m_sessionStatus;

    private int m_invokerType; // Used internally to set the type of invoker needed for this Session wrapper.

    /**
     * Returns true only when no transaction is in progress, the session was not set up transacted,
     * and its initial acknowledgement mode is not CLIENT_ACKNOWLEDGE. With the field defaults
     * (false, false, DUPS_OK_ACKNOWLEDGE) it yields true; after
     * SetInitialTransactionAttributes(false, CLIENT_ACKNOWLEDGE) it yields false.
     */
    public boolean isAutoCommit() {

        boolean _auto = false;

        if ( !
             (
               TransactioninProgress() ||
               m_initialTransacted     ||
               m_initialMessageAcknMode == Session.CLIENT_ACKNOWLEDGE
		     )
		    ) {
			_auto = true;
		}

		return _auto;
	}

    /**
     * Always false here, which lets getMessageListener, setMessageListener and run pass straight
     * through; an override returning true makes them throw.
     */
    public boolean isRestricted() {
        return false;
    }

    /**
    * A utility method to be used internally to check the transaction status.
    */
    public boolean TransactioninProgress() {
        return m_TransactioninProgress;
    }


    public AbstractSessionWrapper() {}

    /**
     * Refused with IllegalStateException while the status is STATUS_MESSAGE_PROCESSING; in every
     * other status, including the initial 0 and the closed values, both values are stored.
     */
    public void SetInitialTransactionAttributes(boolean transacted, int acknMode) throws JMSException {
        if (m_sessionStatus != STATUS_MESSAGE_PROCESSING) {
			m_initialTransacted = transacted;
			m_initialMessageAcknMode = acknMode;
			if (acknMode == Session.CLIENT_ACKNOWLEDGE) acknMode = Session.AUTO_ACKNOWLEDGE;
			/** Set the AcknMode accordingly. */

			return;
        }
        else {
            throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.NoSetTxAttribs"));
        }

    }

    /**
    * Decides how this session takes part in the given transaction.
    * Without a transaction in progress, a passed transaction gets the session's
    * XA resource enlisted (pending work is auto-committed first). With one in
    * progress, a different Tyrex transaction is rejected as nested.
    */

    public boolean handleTransaction(Transaction tx) throws JMSException {

		// Stays false when tx is null but a transaction is in progress, and the in-progress flag
		// is not cleared in that case.
		boolean status = false;

		if (tx == null && TransactioninProgress()) {
			// Means that it is quiting the transaction
			// but does nothing.
		}
		else if (tx == null && !TransactioninProgress()) {

			// Just continue to work.
			status = true;
		}
		else if (tx != null && !TransactioninProgress()) {
			// Enlist the Resource with the TX
			if (m_sessionStatus == STATUS_MESSAGE_PROCESSING) {
				// Local work done before the transaction arrived is committed on the delegate
				// first, so it completes before the resource joins the transaction.
				autoCommit();
			}
			m_sessionStatus = STATUS_READY_FOR_MESSAGE_PROCESSING;
			/** Lets get the inner XAResource available as a result of a
				XASession.
			*/
			XAResource _xar = getXAResource();
			// If enlistment fails, the method returns false before the in-progress flag is set, so
			// a later call with a transaction tries to enlist again; the status has already been
			// reset to ready by then.
			try {
				tx.enlistResource(_xar);
			}
			catch (RollbackException rbe) {
				System.out.println("Got rollback exception upon XAREsource enlistment: " + rbe);
				rbe.printStackTrace();
				return false;
			}
			catch (SystemException se) {
				return false;
			}
			setTransactionInProgress(true);
			status = true;
		}
		else if (tx != null && TransactioninProgress()) {
			// compare both transactions
			if (tx instanceof TyrexTransaction) {
				// Only Tyrex transactions expose an Xid to compare; a mismatch reported by
				// sameTransaction means a second transaction, which is rejected.
				Xid _xid = ((TyrexTransaction)tx).getXid();
				if (! sameTransaction(_xid)) {
					// A different transaction; nested transactions are not supported
					throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.NoNestedTx"));
				}
			}
			else {
				// Nothing to be done. Just work.
				status = true;
			}
		}

		return status;
    }

    public void setSessionStatus(int status) {
        m_sessionStatus = status;
    }

    public int getSessionStatus() {
        return m_sessionStatus;
    }

    /**
     * Only moves a session already closed by close (status 1) to status 5; any other status is
     * left as is, so calling it on an open session does nothing.
     */
    public void markClosed() {
        if (m_sessionStatus == 1) {
            m_sessionStatus = 5;
        }
    }

    /**
     * Only records the closed status; the delegate session is not closed here, and every guarded
     * method afterwards throws IllegalStateException.
     */
    public  void close() throws JMSException {
        m_sessionStatus = 1;
    }

    public boolean isClosed() {
        boolean _closed = false;

        if (m_sessionStatus == 1 || m_sessionStatus == 5) {
			_closed = true;
		}

		return _closed;
    }

    public int getInvokerType() {
		return m_invokerType;
    }

	public void setInvokerType(int type) {
		m_invokerType = type;
    }

    public boolean getTransactionInProgress() {
        return m_TransactioninProgress;
    }

    public void setTransactionInProgress(boolean status) {
        m_TransactioninProgress = status;
    }

    /**
     * Each factory method below checks isClosed first and, on an open session, returns whatever
     * the delegate creates.
     */
    public BytesMessage createBytesMessage() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createMapMessage();
    }

    public Message createMessage() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException  {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createObjectMessage(object);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createTextMessage();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().createTextMessage(text);
    }

    public boolean getTransacted() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    return getDelegate().getTransacted();
    }

	/**
	 * Unlike rollback, skips the transacted checks: it rolls back the delegate whenever the
	 * session is open and marks it ready for the next message.
	 */
	public void autoRollback() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    getDelegate().rollback();
        m_sessionStatus = STATUS_READY_FOR_MESSAGE_PROCESSING;
    }

    /**
     * Called by handleTransaction before enlistment; commits the delegate without checking
     * transaction state, then marks the session ready.
     */
    public void autoCommit() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

	    getDelegate().commit();
        m_sessionStatus = STATUS_READY_FOR_MESSAGE_PROCESSING;
    }

    public void commit() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }
        // Allowed only when a transaction is in progress, the helper reports a current
        // transaction, or the session was set up transacted; otherwise the session counts as
        // non-transacted.
        if (!TransactioninProgress() && JRunServiceHelper.getTransaction() == null && !m_initialTransacted) {
			throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.SessionNonTransacted"));
        }

	    // Once enlisted, the session's outcome belongs to the transaction, so a local commit
	    // throws TransactionInProgressException. Example: a session set up transacted and never
	    // enlisted commits through the delegate; after handleTransaction has enlisted it, commit
	    // throws.
	    if (! TransactioninProgress()) {
			// continue
			getDelegate().commit();
			m_sessionStatus = STATUS_READY_FOR_MESSAGE_PROCESSING;
        }
        else {
			throw new TransactionInProgressException(RB.getString(this, "jms.unsuported.method.call"));
        }

    }

    public void rollback() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }
        if (!TransactioninProgress() && JRunServiceHelper.getTransaction() == null && !m_initialTransacted) {
			throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.SessionNonTransacted"));
        }

	    // Same rule as commit; a local rollback also clears m_startMsgProcess.
	    if (! TransactioninProgress()) {
			// continue
			getDelegate().rollback();
			m_sessionStatus = STATUS_READY_FOR_MESSAGE_PROCESSING;

			m_startMsgProcess = false; // Signal the stop message processing
        }
        else {
			throw new TransactionInProgressException(RB.getString(this, "jms.unsuported.method.call"));
        }

    }

    public void recover() throws JMSException {
	    getDelegate().recover();
    }

    public MessageListener getMessageListener() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }
        if (! isRestricted()) {
		    return getDelegate().getMessageListener();
		}
		else {
		    throw new IllegalStateException(RB.getString(this, "jms.invalid.operation", "getMessageListener"));
		}
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

        if (! isRestricted()) {
		    getDelegate().setMessageListener(listener);
		}
		else {
		    throw new IllegalStateException(RB.getString(this, "jms.invalid.operation", "setMessageListener"));
		}
    }

	/**
	 * Throws the unchecked java.lang.IllegalStateException because run cannot declare
	 * JMSException; when the session is open and unrestricted it does nothing.
	 */
	public void run() {
        if (isClosed()) {
           throw new java.lang.IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }
        if (! isRestricted()) {
		    // Nothing to do for an unrestricted session.
		}
		else {
		    throw new java.lang.IllegalStateException(RB.getString(this, "jms.invalid.operation", "run"));
		}
    }

    /**
     * Queue methods cast the delegate to QueueSession, so a delegate that is not one raises
     * ClassCastException after the closed check.
     */
    public Queue createQueue(String queueName) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

        return ((QueueSession)getDelegate()).createQueue(queueName);
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return ((QueueSession)getDelegate()).createSender(queue);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
	    if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return ((QueueSession)getDelegate()).createBrowser(queue);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return ((QueueSession)getDelegate()).createBrowser(queue, messageSelector);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

        return ((QueueSession)getDelegate()).createTemporaryQueue();
    }

    /**
     * Topic methods likewise cast the delegate to TopicSession.
     */
    public Topic createTopic(String topicName) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return ((TopicSession)getDelegate()).createTopic(topicName);
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return ((TopicSession)getDelegate()).createPublisher(topic);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return ((TopicSession)getDelegate()).createTemporaryTopic();
    }

    public void unsubscribe(String name) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

        ((TopicSession)getDelegate()).unsubscribe(name);
    }

	/**
	 * Receivers and subscribers go through getQueueSession and getTopicSession, which perform the
	 * same casts.
	 */
	public QueueReceiver createReceiver(Queue queue) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return getQueueSession().createReceiver(queue);
	}

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return getQueueSession().createReceiver(queue, messageSelector);
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return getTopicSession().createSubscriber(topic);
	}

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)  throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return getTopicSession().createSubscriber(topic, messageSelector, noLocal);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException  {
	    if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return getTopicSession().createDurableSubscriber(topic, name);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        if (isClosed()) {
           throw new IllegalStateException(RB.getString(this, "jms.wrapper.enterprise.ClosedSession"));
        }

		return getTopicSession().createDurableSubscriber(topic, name, messageSelector, noLocal);
    }

   public QueueSession getQueueSession() throws JMSException {
        return (QueueSession)this.getDelegate();
    }

    public TopicSession getTopicSession() throws JMSException {
        return (TopicSession)getDelegate();
    }

}
