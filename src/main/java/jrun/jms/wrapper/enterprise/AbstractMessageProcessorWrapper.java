/*
 * Keeps the wrapped consumer or producer together with its session wrapper, and closes the
 * delegate at most once.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;

/**
 * Base of the consumer and producer wrappers: the wrapped object and its session wrapper.
 */
public abstract class AbstractMessageProcessorWrapper
{
    private Object m_delegate;
    private SessionWrapper m_sessionWrapper;
    private boolean m_closed = false;

    public void setDelegate(Object delegate)
    {
        m_delegate = delegate;
    }

    public Object getDelegate()
    {
        return m_delegate;
    }

    public void setSessionWrapper(SessionWrapper sessionWrapper)
    {
        m_sessionWrapper = sessionWrapper;
    }

    public SessionWrapper getSessionWrapper()
    {
        return m_sessionWrapper;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    public void close() throws JMSException
    {
        // A repeated close returns at once, so the delegate's close is called once at most.
        if (m_closed)
            return;
        // Set before closing the delegate, so the wrapper counts as closed even if that close
        // throws.
        m_closed = true;
        // A null delegate, or one that is neither consumer nor producer, is only marked closed.
        if (m_delegate instanceof MessageConsumer)
            ((MessageConsumer)m_delegate).close();
        else if (m_delegate instanceof MessageProducer)
            ((MessageProducer)m_delegate).close();
    }
}
