package jrun.jms.core.scheduler;

/**
 * A lease on an object for a duration, after which its listener is told.
 */
public interface LeaseIfc
{
    public long getExpiryTime();

    public long getDuration();

    public void setDuration(long duration);

    public long getRemainingTime();

    public Object getLeasedObject();

    public Class getLeasedObjectType();

    public SchedulableEventListener getLeaseEventListener();
}
