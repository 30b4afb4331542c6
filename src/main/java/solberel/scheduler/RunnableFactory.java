package solberel.scheduler;

/**
 * Supplies the tasks that the worker threads of a ThreadPool run, and takes them back.
 */
public interface RunnableFactory {
   /**
    * Waits for the next task; null when there is none for this thread.
    */
   public Runnable createRunnable() throws InterruptedException;

   /**
    * Called after a task has run: gives a further task for the same thread, or null to go back
    * to createRunnable().
    */
   public Runnable swapRunnable(Runnable r) throws InterruptedException;

   /**
    * Gives a task back that will not run (again).
    *
    * @param reason 1: dropped by the throttle, 2: controlled shutdown, 3: abandoned by an
    *        exception
    */
   public void destroyRunnable(Runnable r, int reason);

   /**
    * Runs the task on the calling worker thread.
    */
   public void invokeRunnable(Runnable r);
}
