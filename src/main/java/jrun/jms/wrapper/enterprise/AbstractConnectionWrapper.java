/*
 * Holds the provider's Connection given by setDelegate and forwards client ID, metadata, exception
 * listener, start and stop to it. addSession and removeSession keep the list of session wrappers,
 * and close closes each listed session before the delegate. The connection consumer methods cast
 * the delegate to QueueConnection or TopicConnection, so the delegate must be of the matching kind
 * or the call throws ClassCastException. The invoker type is stored here for callers to read back.
 */
package jrun.jms.wrapper.enterprise;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;

/**
 * Base of the connection wrappers: it holds the provider's connection, passes the connection
 * calls on to it, and closes the session wrappers made through it when it closes.
 */
public abstract class AbstractConnectionWrapper implements ConnectionWrapper
{
    /**
     * Null until setDelegate is called; every forwarding method dereferences it, so calling one
     * first throws NullPointerException.
     */
    private Connection m_delegate;
    /**
     * Session wrappers to close with this connection. As a Vector it synchronizes add and remove,
     * allows duplicates, and remove drops only the first match.
     */
    private Vector m_sessions = new Vector();
    private int m_connectionStatus;
    private boolean m_usePTPDomain;
    private int m_invokerType;

    public Connection getDelegate()
    {
        return m_delegate;
    }

    public XAConnection getXADelegate()
    {
        // Null when the delegate is not an XAConnection, which lets callers tell plain connections
        // from XA ones.
        return (m_delegate instanceof XAConnection) ? (XAConnection)m_delegate : null;
    }

    public void setDelegate(Connection delegate)
    {
        m_delegate = delegate;
    }

    public void addSession(SessionWrapper session)
    {
        m_sessions.add(session);
    }

    public void removeSession(SessionWrapper session)
    {
        m_sessions.remove(session);
    }

    public void setConnectionStatus(int status)
    {
        m_connectionStatus = status;
    }

    public void setUsePTPDomain(boolean usePTPDomain)
    {
        m_usePTPDomain = usePTPDomain;
    }

    public int getInvokerType()
    {
        return m_invokerType;
    }

    public void setInvokerType(int type)
    {
        m_invokerType = type;
    }

    public boolean isRestricted()
    {
        return false;
    }

    public String getClientID() throws JMSException
    {
        return m_delegate.getClientID();
    }

    public void setClientID(String clientID) throws JMSException
    {
        m_delegate.setClientID(clientID);
    }

    public ConnectionMetaData getMetaData() throws JMSException
    {
        return m_delegate.getMetaData();
    }

    public ExceptionListener getExceptionListener() throws JMSException
    {
        return m_delegate.getExceptionListener();
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        m_delegate.setExceptionListener(listener);
    }

    public void start() throws JMSException
    {
        m_delegate.start();
    }

    public void stop() throws JMSException
    {
        m_delegate.stop();
    }

    public void close() throws JMSException
    {
        // Iterates over a copy, so the loop is not thrown off if closing a session changes
        // m_sessions.
        Object[] _sessions = m_sessions.toArray();
        for (int i = 0; i < _sessions.length; i++)
            ((SessionWrapper)_sessions[i]).close();
        // Clears whatever entries remain, so no closed session stays listed.
        m_sessions.clear();
        // The delegate is closed only after all sessions; if a session's close throws, the loop
        // stops there and the delegate is not closed.
        m_delegate.close();
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        // The cast fails with ClassCastException when the delegate is not a QueueConnection.
        return ((QueueConnection)m_delegate).createConnectionConsumer(queue, messageSelector, sessionPool,
                                                                     maxMessages);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        // The cast fails with ClassCastException when the delegate is not a TopicConnection; the
        // durable form below has the same requirement.
        return ((TopicConnection)m_delegate).createConnectionConsumer(topic, messageSelector, sessionPool,
                                                                     maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages)
        throws JMSException
    {
        return ((TopicConnection)m_delegate).createDurableConnectionConsumer(topic, subscriptionName,
                                                                            messageSelector, sessionPool,
                                                                            maxMessages);
    }
}
