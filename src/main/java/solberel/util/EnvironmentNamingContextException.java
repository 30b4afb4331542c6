package solberel.util;

import javax.naming.NamingException;

/**
 * A failure while building or reading a component's environment naming context
 * (<code>java:comp/env</code>).
 */
public class EnvironmentNamingContextException extends NamingException
{
    public EnvironmentNamingContextException(String message)
    {
        super(message);
    }

    public EnvironmentNamingContextException(NamingException cause)
    {
        // The message is copied from the cause, and the cause is kept as the root cause, where
        // ExceptionUtil finds it.
        super(cause.getMessage());
        setRootCause(cause);
    }

    public EnvironmentNamingContextException(String message, Throwable cause)
    {
        super(message);
        setRootCause(cause);
    }
}
