package jrun.jms.xa;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;

/**
 * A session taking part in XA transactions through the provider session it wraps.
 */
public interface JRunXASession extends XAQueueSession, XATopicSession, QueueSession, TopicSession
{
    /**
     * The provider session this XA session wraps. Its work is done through it.
     */
    public Session getDelegate();

    public void setDelegate(Session session) throws JMSException;

    /**
     * Called when the session is finished with, to release what it holds.
     */
    public void cleanUpSession() throws JMSException;
}
