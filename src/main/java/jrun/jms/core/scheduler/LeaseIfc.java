package jrun.jms.core.scheduler;

/**
 * A lease on an object for a duration, after which its listener is told.
 */
public interface LeaseIfc
{
}
