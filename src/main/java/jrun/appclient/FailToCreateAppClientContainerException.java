package jrun.appclient;

import solberel.util.ExceptionWrapper;

/**
 * This exception is created when an exception occurs while creating a
 * J2EE Application  Client, realizing a child service of this service or
 * invoking init method on a service that has just been created.
 */
public class FailToCreateAppClientContainerException extends Exception
    implements ExceptionWrapper
{
    /**
     * The root cause of this exception.
     */
    private Throwable rootCause;

    /**
     * Constructs a new <code>FailToCreateAppClientContainerException</code> without a detail
     * message.
     */
    public FailToCreateAppClientContainerException(Throwable e)
    {
        // With no message, getMessage returns null and the cause is reached only through
        // getRootCause.
        rootCause = e;
    }

    /**
     * Constructs a new <code>FailToCreateAppClientContainerException</code> with a specified
     * detail message.
     *
     * @param s the detail message
     */
    public FailToCreateAppClientContainerException(String s) { super(s); }

    /**
     * Constructs a new <code>FailToCreateAppClientContainerException</code> with a specified
     * detail message and a root cause.
     *
     * @param s the detail message
     * @param e the root cause
     */
    public FailToCreateAppClientContainerException(String s, Throwable e)
    {
        // The cause is kept in a field of its own and not passed to the superclass, so getCause
        // does not return it.
        super(s);
        rootCause = e;
    }

    /**
     * Returns the exception root cause.
     *
     * @return the root cause exception
     */
    public Throwable getRootCause()
    {
        return rootCause;
    }
}
