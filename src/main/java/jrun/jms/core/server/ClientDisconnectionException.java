package jrun.jms.core.server;

/**
 * Thrown when a message cannot be pushed to a client because the client is gone.
 */
public class ClientDisconnectionException extends RuntimeException
{
    /**
     * Unchecked. The session's delivery loop closes the session when it catches this.
     */
    public ClientDisconnectionException(String message)
    {
        super(message);
    }
}
