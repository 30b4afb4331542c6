package jrun.jms.core.scheduler;

/**
 * Told when a schedulable event it was given to has come due.
 */
public interface SchedulableEventListener
{
    /**
     * Receives the event itself, so getContext() gives the object it concerns.
     */
    public void handleSchedulableEvent(SchedulableEvent event);
}
