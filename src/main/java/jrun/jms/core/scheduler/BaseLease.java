package jrun.jms.core.scheduler;

import java.io.Serializable;

import solberel.util.RB;

/**
 * A lease is a schedulable event of type 1 whose expiry is the nick time, ordered by expiry time.
 */
public class BaseLease extends SchedulableEvent implements LeaseIfc, Comparable, Serializable { 

    /**
     * The lease time span. She is in milliseconds.
     */
    protected long m_duration = 0;


    /**
     * Default Constructor
     */
    public BaseLease() {
    }

    /**
     * Constructor
     * Trying to lease the object will fail if no context object
     * or no listener is given.
     *
     * @param object
     * @param duration specified as long
     * @param listener
     */
    public BaseLease(Object object, long duration, SchedulableEventListener listener) {

        // Type 1 is the lease type; the factory maps type 1 to this class.
        super(object, 1, duration, listener);
        
        this.m_duration = duration;
        
        // Checked after super, so both context and listener must be non-null or construction
        // fails.
        if ((this.getContext() == null) || (this.getListener() == null)) {

            throw new IllegalArgumentException (RB.getString(this,
                "jms.core.scheduler.InvalidLeasedObject"));
        }
    }



    // LeaseIfc Implementation - START //////////////////////////
    /**
     * Return the system time as long value in milliseconds when her leased object
     * will expire.
     *
     * @return long
     */
    public long getExpiryTime() {
        return this.getNickTime();
    }

    /**
     * Return the full lifetime in milliseconds of leased object.
     *
     * @return long
     */
    public long getDuration() {
        return this.m_duration;
    }

    public void setDuration(long duration) {
        this.m_duration = duration;
        // Resets expiry relative to now, e.g. a duration of 5000 at time 1000 gives expiry 6000,
        // not the original start plus 5000.
        this.m_timeStamp = System.currentTimeMillis() + duration;
        
    }
    /**
     * Returns the remaining live time in milliseconds of the leased object
     *
     * @return long
     */
    public long getRemainingTime() {
        // Negative once the lease has expired.
        return this.getNickTime() - System.currentTimeMillis();
    }
    
    /**
     * Return the leased object
     *
     * @return Object
     */
    public Object getLeasedObject() {
        return (this.getContext());
    }
    
    /**
     * Return the type of the leased object
     *
     * @return Class
     */
    public Class getLeasedObjectType() {
        return (this.getContext().getClass());
    }

    /**
     * Return the registered event listner.
     * The register listener can free the leased object by itself.
     *
     * @return SchedulableEventListener
     */
    public SchedulableEventListener getLeaseEventListener() {
        return this.m_listener;
    }
    
    // LeaseIfc Implementation - END ////

    // Comparable - START //////////////////////////
    public int compareTo(Object object) {
        // Orders by expiry only, so leases with equal nick time compare as 0 even if their objects
        // differ.
        int result = 0;
        if (object instanceof BaseLease) {
            BaseLease lease = (BaseLease)object;
            if (lease.getNickTime() != this.getNickTime()) {
                if (lease.getNickTime() > this.getNickTime()) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
        } else {
            // Comparing with anything other than a BaseLease fails, and a null argument throws
            // NullPointerException from getClass.
            throw new ClassCastException (RB.getString(this,
                "jms.core.scheduler.WrongType",
                object.getClass().getName()) );
        }
        return result;
    }    
    
    // Comparable - END ///

    // Object
    public String toString() {
      // Throws NullPointerException if the context is null, which only the default constructor
      // allows.
      StringBuffer buf = new StringBuffer(this.getContext().toString());
      buf.append(" duration = ");
      buf.append(m_duration);
      buf.append(" expiryTime = ");
      buf.append(this.getNickTime());
      return buf.toString();
    }  
}
