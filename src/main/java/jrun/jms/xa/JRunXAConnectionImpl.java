package jrun.jms.xa;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jrun.jms.wrapper.enterprise.AbstractConnectionWrapper;
import jrun.jms.wrapper.enterprise.SessionWrapper;

/**
 * This implementation has to check whether the underlying
 * JMS implementation is XA capable or not for a given <code>ConnectionFactory</code>.
 * In case the implementation of the underlying product exposes XA capabilities using
 * the appropriate selection of the <code>Connection</code> implementation
 * based on the <code>ConnectionFactory</code> type.
 */
public class JRunXAConnectionImpl extends AbstractConnectionWrapper
    implements JRunXAConnection {

    /**
     * Set only by setDelegate; when false, sessions are created through the plain Queue or Topic
     * connection as transacted sessions instead of through the XA interfaces.
     */
    boolean m_xaUseDelegate = false;

    /**
     * Return always <code>true</code>.
     */
    public boolean isTransacted() {
        // The wrapper reports itself transacted whatever the delegate is, since every session it
        // hands out is either an XA session or a transacted one.
        return true;
    }

    /**
     * Overriden so we can determine whether the underlying delegate is XA
     * or not and act accordingly.
     */
    public void setDelegate(Connection delegate) {
        super.setDelegate(delegate);
        // A delegate that is not an XAConnection leaves the flag as it was, so calling this again
        // with a non-XA connection after an XA one keeps the XA path selected.
        if (delegate instanceof XAConnection) {
            m_xaUseDelegate = true;
        }
    }

    /**
     * Create the connection wrapper and set the reference to the
     * associated <code>Connection</code> instance.
     *
     * @param newDelegate  the <code>Connection</code> instance to use as a delegate
     */
    public JRunXAConnectionImpl(Connection newDelegate) {
        // Going through setDelegate rather than the superclass keeps m_xaUseDelegate in step with
        // the delegate passed here.
        setDelegate(newDelegate);
    }

    /**
     * Default empty constructor.
     */
    public JRunXAConnectionImpl() {
    }

    /**
     * Closes the connection. Should have the same effect as <code>Connection.close().</code>.
     *
     * @exception JMSException  if the JMS provider fails to close the connection
     *                          due to some internal error.
     *
     */
    public void close() throws JMSException {
        super.close();
    }

    /**
     * Callback for session wrappers that were estabilished to notify the underlying
     * connection that the session wrapper is closed.
     */
    public void onSessionClose(XASession session) throws JMSException {
        // Sessions that are not SessionWrapper instances were never registered with this
        // connection, so there is nothing to remove for them.
        if ( session instanceof SessionWrapper )
            removeSession( (SessionWrapper) session );
    }

    /**
     * Always returns null whatever xid or vote is passed; callers get no resource from this
     * connection.
     */
    XAResource getXAResource(Xid xid, boolean commitVote) {
        XAResource _xar = null;
        return _xar;
    }

    /**
     * Create a <code>javax.jms.Session</code> from the session wrapper.
     * @param transactedUseCommit  not used
     * @param ackMode              not used
     *
     * @return  the <code>javax.jms.Session</code> object
     */
    public javax.jms.QueueSession createQueueSession(boolean transactedUseCommit,
        int ackMode) throws JMSException {
        // Both arguments are ignored, so the session is always transacted no matter what the
        // caller asks for. The cast relies on JRunXASessionImpl also implementing QueueSession.
        return (QueueSession) createXAQueueSession();
    }

    /**
     * Extracts a <code>QueueSession</code> from the <code>QueueConnection</code>
     *
     * @return  the provider's <code>QueueSession</code> instance.
     *
     * @exception JMSException if no <code>QueueSession</code> can be extracted from
     *                         the underlying <code>QueueConnection</code>.
     */
    public QueueSession initXAQueueSession() throws JMSException {
        // Either branch throws ClassCastException if the delegate is not a queue connection of the
        // matching kind.
        QueueSession _qs = null;
        if (m_xaUseDelegate)
            _qs = ((XAQueueConnection) getXADelegate()).createXAQueueSession().getQueueSession();
        else
            _qs = ((QueueConnection) getDelegate()).createQueueSession(true, 1);
        return _qs;
    }

    /**
     * Create a <code>XAQueueSession</code> from the server wrapper. Although the
     * return type is different, this method is the same as <code>createQueueSession()</code>.
     */
    public XAQueueSession createXAQueueSession() throws JMSException {
        JRunXASession _jrunXASession = null;
        // The wrapper holds both the provider session and this connection, so closing it can
        // report back through onSessionClose.
        _jrunXASession = new JRunXASessionImpl( initXAQueueSession(), this );
        return _jrunXASession;
    }

    /**
     * Create a <code>javax.jms.Session</code> from the session wrapper.
     * @param transactedUseCommit  not used
     * @param ackMode              not used
     *
     * @return  the <code>javax.jms.Session</code> object
     */
    public javax.jms.TopicSession createTopicSession(boolean transactedUseCommit,
        int ackMode) throws JMSException {
        // Same as the queue variant: the arguments are ignored and the cast relies on the wrapper
        // also implementing TopicSession.
        return (TopicSession) createXATopicSession();
    }

    /**
     * Extracts a <code>TopicSession</code> from the <code>TopicConnection</code>
     *
     * @return  the provider's <code>TopicSession</code> instance.
     *
     * @exception JMSException if no <code>TopicSession</code> can be extracted from
     *                         the underlying <code>TopicConnection</code>.
     */
    public TopicSession initXATopicSession() throws JMSException {
        TopicSession _ts = null;
        if (m_xaUseDelegate)
            _ts = ((XATopicConnection) getXADelegate()).createXATopicSession().getTopicSession();
        else
            _ts = ((TopicConnection) getDelegate()).createTopicSession(true, 0);
        return _ts;
    }

    /**
     * Create a <code>XATopicSession</code> from the server wrapper. Although the
     * return type is different, this method is the same as <code>createTopicSession()</code>.
     */
    public XATopicSession createXATopicSession() throws JMSException {
        JRunXASession _jrunXASession = null;
        _jrunXASession = new JRunXASessionImpl(initXATopicSession(), this );
        return _jrunXASession;
    }
}
