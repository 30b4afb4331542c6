package jrun.jms.core.client;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Client side entry point of a transport. An implementation has a public constructor taking the
 * connection factory's environment (a java.util.Hashtable).
 */
public interface JmsServerStubIfc
{
    /**
     * JmsConnectionFactory makes one stub per factory and creates connections through it.
     */
    public JmsConnectionStubIfc createConnection(String clientId, String user, String password)
        throws JMSException;

    /**
     * Same as above, without a user or password.
     */
    public JmsConnectionStubIfc createConnection(String clientId)
        throws JMSException;

    public void setExceptionListener(ExceptionListener listener);
}
