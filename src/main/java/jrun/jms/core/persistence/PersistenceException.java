package jrun.jms.core.persistence;

import javax.jms.JMSException;

/**
 * A failure of the persistent store, with its cause as linked exception.
 */
public class PersistenceException extends JMSException
{
    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message);
        // Only an Exception can be linked; an Error cause leaves just the message.
        if (cause instanceof Exception)
            setLinkedException((Exception)cause);
    }
}
