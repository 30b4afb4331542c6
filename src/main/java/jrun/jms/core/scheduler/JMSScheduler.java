package jrun.jms.core.scheduler;

/**
 * Schedules the timed events of the JMS provider: each event is handed to its listener when
 * its time has come.
 */
public interface JMSScheduler
{
    public SchedulableEvent createSchedulableEvent(Object object, int type, long duration,
                                                   SchedulableEventListener listener)
        throws IllegalEventDefinedException;

    public void removeSchedulableEvent(SchedulableEvent event);

    public void rescheduleSchedulable(SchedulableEvent event, long more);

    public int getSchedulableEventCount(int type);

    public void updateCount(SchedulableEvent event);
}
