package jrun.jms.core.scheduler;

/**
 * Schedules the timed events of the JMS provider: each event is handed to its listener when
 * its time has come.
 */
public interface JMSScheduler
{
}
