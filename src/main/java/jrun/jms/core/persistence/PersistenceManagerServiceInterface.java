/*
 * Lets other services obtain the adapter that stores the provider's persistent state.
 */
package jrun.jms.core.persistence;

public interface PersistenceManagerServiceInterface
{
    public PersistentAdapter getPersistentAdapter();
}
