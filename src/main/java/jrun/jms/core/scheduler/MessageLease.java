package jrun.jms.core.scheduler;

import jrun.jms.core.message.MessageHandle;

/**
 * The lease of a message in a destination: it runs out when the message expires.
 */
public class MessageLease extends BaseLease
{
    static final long serialVersionUID = 1L;

    public MessageLease(MessageHandle handle, long duration, SchedulableEventListener listener)
    {
        // The handle is the leased object; the listener is told when the lease runs out.
        super(handle, duration, listener);
    }
}
