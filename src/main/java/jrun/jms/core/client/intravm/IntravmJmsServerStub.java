/*
 * Entry point that creates in-VM connection stubs backed by the server connection manager. The
 * credentialed `createConnection` authenticates through `JMSSecurityManager` first, outside the
 * try block, so an authentication failure propagates unchanged. The other form skips
 * authentication and passes a null user. In both forms, any exception from creating the server
 * connection or the stub is rethrown as a `JMSException` carrying only its localized message. The
 * environment table and exception listener are accepted but not used.
 */
package jrun.jms.core.client.intravm;

import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsServerStubIfc;
import jrun.jms.core.server.JmsServerConnectionManager;
import jrun.jms.security.JMSSecurityManager;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

public class IntravmJmsServerStub
    implements JmsServerStubIfc
{
    public IntravmJmsServerStub()
    {
    }

    public IntravmJmsServerStub(Hashtable env)
    {
    }

    public JmsConnectionStubIfc createConnection(String id, String user, String password)
        throws JMSException
    {
        JmsConnectionStubIfc connection = null;

        // Runs before the try, so its exceptions are not rewrapped.
        JMSSecurityManager.instance().authenticate(user, password);

        try
        {
            connection = new IntravmJmsConnectionStub(JmsServerConnectionManager.instance().createConnection(id, user));
        }
        catch (Exception exception)
        {
            throw new JMSException(RB.getString(this, "jms.core.client.intravm." +
                                                "FailedToCreateConnection",
                                                exception.getLocalizedMessage()));
        }

        return connection;
    }

    public JmsConnectionStubIfc createConnection(String id)
        throws JMSException
    {
        JmsConnectionStubIfc connection = null;

        try
        {
            connection = new IntravmJmsConnectionStub(JmsServerConnectionManager.instance().createConnection(id, null));
        }
        catch (Exception exception)
        {
            throw new JMSException(RB.getString(this, "jms.core.client.intravm." +
                                                "FailedToCreateConnection",
                                                exception.getLocalizedMessage()));
        }

        return connection;
    }

    /**
     * Accepted only to satisfy the interface; nothing is stored.
     */
    public void setExceptionListener(ExceptionListener listener)
    {
        // NOOP
    }

    /**
     * Creates a new default logger on every call rather than caching one.
     */
    protected Logger getLogger()
    {
        return LoggerService.createDefaultLogger();
    }

}
