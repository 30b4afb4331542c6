package jrun.jms.core.client;

import javax.jms.JMSException;

/**
 * Client side of a connection to the server, over one transport.
 */
public interface JmsConnectionStubIfc
{
    /**
     * The acknowledge mode comes before the transacted flag here, which is the reverse of the
     * Session-creating methods.
     */
    public JmsSessionStubIfc createSession(int acknowledgeMode, boolean transacted)
        throws JMSException;

    public void close()
        throws JMSException;

    public void destroy()
        throws JMSException;

    public String getConnectionId()
        throws JMSException;
}
