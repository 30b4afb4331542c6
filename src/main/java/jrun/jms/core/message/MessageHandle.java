package jrun.jms.core.message;

/**
 * A message as it waits in a destination for one consumer. Leases of the JMS scheduler hold
 * handles so that a message can be taken away when its time to live has passed.
 */
public interface MessageHandle
{
    public MessageId getMessageId();

    /**
     * The time after which leases may take the message away.
     */
    public long getExpiryTime();
}
