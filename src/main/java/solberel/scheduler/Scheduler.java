package solberel.scheduler;

/**
 * Runs tasks at a later time; services reach it through JNDI or JMX.
 */
public interface Scheduler extends SchedulerServiceMBean {
   /**
    * @return the service status; 3 once started
    */
   public int getStatus();

   public void schedule(Runnable r, long when);

   /**
    * The delay is counted in milliseconds from the time of the call.
    */
   public void scheduleFromNow(Runnable r, long msFromNow);

   /**
    * @return the number of pending runs cancelled
    */
   public int cancel(Runnable r);
}
