package solberel.scheduler;

/**
 * A Listener interface.
 *
 */
public interface ThreadPoolEventListener {
   /**
    * Handle an event.
    *
    * @param event the ThreadPoolEvent being handled.
    */
   public void handleEvent(ThreadPoolEvent event);
}
