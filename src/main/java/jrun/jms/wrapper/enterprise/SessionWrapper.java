package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A session wrapper: it runs the provider's session for a kind of client and takes part in the
 * client's transaction around each message it sends or receives.
 */
public interface SessionWrapper extends QueueSession, TopicSession
{
    public Session getDelegate();

    public void setDelegate(Session session) throws JMSException;

    public void setConnectionWrapper(ConnectionWrapper connection);

    public void SetInitialTransactionAttributes(boolean transacted, int acknowledgeMode) throws JMSException;

    /**
     * The XA resource through which a transaction manager enlists this session.
     */
    public XAResource getXAResource();

    public boolean sameTransaction(Xid xid) throws JMSException;

    /**
     * These two calls bracket the handling of each message. postMessageProcess is told whether
     * that handling succeeded.
     */
    public boolean preMessageProcess() throws JMSException;

    public boolean postMessageProcess(boolean success) throws JMSException;
}
