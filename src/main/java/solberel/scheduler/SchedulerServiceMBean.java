/*
 * Adds shutdown registration, cancelling and the reschedule time of dropped tasks to the thread
 * pool settings.
 */
package solberel.scheduler;

/**
 * Management interface of the SchedulerService.
 */
public interface SchedulerServiceMBean extends ThreadPoolServiceMBean {
   public void registerForShutDown(Runnable object);

   public int cancel(Runnable r);

   public int getDroppedTaskRescheduleTime();
   public void setDroppedTaskRescheduleTime(int droppedTaskRescheduleTime);
}
