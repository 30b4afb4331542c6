package jrun.jms.core.scheduler;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.SchedulerMetaData;
import jrun.jms.core.util.JMSServiceAdapter;

import solberel.util.RB;

/** Service endpoint for scheduling all kind of time based tasks and events in JMS.
*  It registers the configuration for the Scheduler Component.
*/
public class JMSSchedulerService extends JMSServiceAdapter implements JMSScheduler, JMSSchedulerServiceMBean
{
	// Constants -------------------------------------------------------------------------------
	public static final String OBJECT_NAME ="JMSSchedulerService";

	
	
	// Instance Variables ----------------------------------------------------------------------
	private SchedulerMetaData m_metaData;
    /**
     * Per-type event counters indexed directly by event type; allocated in init, so it is null
     * before init.
     */
    private int m_eventsCount[];
	
    
    // Class Variable --------------------------------------------------------------------------
    private static JMSSchedulerService m_instance = new JMSSchedulerService();

    public static JMSSchedulerService instance()
    {
        return m_instance;
    }

 	
    
    // JMSScheduler ------------------------------------------------------------------------------

    public SchedulableEvent createSchedulableEvent(Object object, int type, long duration, 
        SchedulableEventListener listener) throws IllegalEventDefinedException {

        SchedulableEvent _event = null;

        // The factory throws for unsupported types, so that exception reaches the caller before
        // anything is scheduled.
        _event = SchedulableEventFactory.createSchedulableEvent(object, type, duration, listener);
		if (_event != null) {
			try {
				this.scheduleRunnable(_event, duration);
			}
			catch (Exception _ex) {
                // A scheduling failure is only logged; the event is still returned to the caller.
                getLogger().logError(RB.getString(this,
                           "jms.core.scheduler.ScheduleRunnableError",
                           _ex.getLocalizedMessage()));
			}
		}
        return _event;
    }

    public void removeSchedulableEvent(SchedulableEvent event) {
    }

    public void rescheduleSchedulable(SchedulableEvent event, long more)    {
        	// Schedules the event again after the given additional time.
        	try {
        		this.scheduleRunnable(event, more);
        	}
        	catch (Exception _ex) {
                getLogger().logError(RB.getString(this,
                           "jms.core.scheduler.ScheduleRunnableError",
                           _ex.getLocalizedMessage()));
        	}
    }
 
    /* return the number of events scheduled by the scheduler, 
    * if eventType -1 return all events in the scheduler
    * if eventType is a valid type return the number of 
    * events of that type in the scheduler 
    */
    public int getSchedulableEventCount(int type) {

        int _count = 0;        

        // isValidType accepts every value, so a type outside 0..999 makes the array index throw.
        if (isValidType(type) && type != -1) {
            
            _count = m_eventsCount[type];

        } else if (type == -1) {
            // return all events from scheduler
			synchronized (m_eventsCount) {	
				for (int i = 0; i < m_eventsCount.length; i++) {
					_count += m_eventsCount[i];
				}
			}
        }
        
        return _count;
    
    }

  	/* callback for a schedulable event at a certain time from the associated event 
     * listener
     */
    public void updateCount(SchedulableEvent event) {

    }

	//JMSServiceAdapter
	 public void init() throws Exception {
	 	m_metaData = ConfigurationManagerService.instance().getConfig().getSchedulerMetaData();
        // Fixed capacity of 1000 types; new int arrays already start at zero.
        m_eventsCount = new int[1000];
        for (int i = 0; i < 1000; i++) {
            m_eventsCount[i] = 0;
        }
       	status = 1;
	 }
	
	/**
	 * Currently accepts any type, including -1 and out-of-range values.
	 */
	public boolean isValidType(int type) {
		boolean _valid = true;
		return _valid;
	}
}
