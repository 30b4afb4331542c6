package jrun.jms.xa;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XASession;
import javax.jms.XATopicConnection;

/**
 * A connection whose sessions take part in XA transactions.
 */
public interface JRunXAConnection extends XAQueueConnection, XATopicConnection
{
    /**
     * Callback from one of this connection's XA sessions as it closes.
     */
    public void onSessionClose(XASession session) throws JMSException;
}
