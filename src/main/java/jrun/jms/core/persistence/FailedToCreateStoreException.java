/*
 * Signals that setupPersistentStore could not create its stores; it carries only a message.
 */
package jrun.jms.core.persistence;

public class FailedToCreateStoreException extends PersistenceException
{
    public FailedToCreateStoreException(String message)
    {
        super(message);
    }
}
