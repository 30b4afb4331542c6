package solberel.scheduler;

/**
 * Meaning, for the time being, that a thread pool
 * was not able to handle a task because all the
 * threads were busy.
 *
 */
public class ThreadPoolEvent {
   /**
    * Type indicating that no more active threads
    * are available.
    */
   public static final int ACTIVE_HANDLER_NOT_AVAILABLE = 0;
   /**
    * Set once in the constructor; there are no setters.
    */
   private int type;
   private ThreadPoolService source;
   /**
    * The task the pool could not run; a listener may reschedule it.
    */
   private Runnable r;

   /**
    * Constructor for the ThreadPoolEvent object.
    *
    * @param type the event type
    * @param source the object that fired the event
    * @param r the runnable item in question.
    */
   public ThreadPoolEvent(int type, ThreadPoolService source, Runnable r) {
      this.type = type;
      this.source = source;
      this.r = r;
   }

   /**
    * @return The event type.
    */
   public int getType() { return type; }

   /**
    * @return The service that fired the event.
    */
   public ThreadPoolService getSource() { return source; }

   /**
    * @return The runnable item referenced.
    */
   public Runnable getRunnable() { return r; }
}
