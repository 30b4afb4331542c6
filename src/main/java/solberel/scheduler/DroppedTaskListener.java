package solberel.scheduler;

/**
 * If we could not put a runnable on the queue for one or another reason,
 * this listener will reschedule the runnable X seconds into the future,
 * assuming that the application that scheduled the runnable can deal with
 * it not having started / executed now (such as a best effort delivery notification).
 *
 */
public class DroppedTaskListener implements ThreadPoolEventListener {
   /**
    * Reschedules the dropped runnable on the scheduler that fired the event.
    * @param event the thread pool event.
    */
   public void handleEvent(ThreadPoolEvent event) {
      // Only the timeout event is handled; the source must be a SchedulerService, or this cast
      // throws ClassCastException.
      if (event.getType() == ThreadPoolEvent.ACTIVE_HANDLER_NOT_AVAILABLE) {
         SchedulerService schedulerService = (SchedulerService) event.getSource();
         // The reschedule time is in seconds: the default of 5 becomes 5000 ms from now.
         schedulerService.scheduleFromNow(event.getRunnable(),
                                          schedulerService.getDroppedTaskRescheduleTime() * 1000);
      }
   }
}
