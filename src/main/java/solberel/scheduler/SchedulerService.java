package solberel.scheduler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A scheduler engine.<p>
 *
 * It is implemented as follows:
 * <ul>
 * <li>Pending tasks are kept in a heap ordered by their run time.
 * <li>A threadpool service executes each task once it is due.
 * </ul>
 *
 * <b>Usage:</b><p>
 *
 * <pre>
 * SchedulerService scheduler = new SchedulerService();
 * // populate with runnable tasks.
 * scheduler.scheduleFromNow( runnable, 10 * 1000 );
 * </pre><p>
 *
 */
public class SchedulerService extends ThreadPoolService implements Scheduler,
                                                                   RunnableFactory,
                                                                   Runnable {
   /** run times of the pending tasks, kept as a heap */
   private long[] times;
   /** pending tasks, parallel to times */
   private Runnable[] tasks;

   /** initial size of 250 tasks */
   private final static int INITIAL_SIZE = 250;
   /** threshold size of 166 tasks */
   private final static int THRESHOLD_SIZE = 166;
   /** max increment of 5000 tasks */
   private final static int MAX_INCREMENT = 5000;

   /** number of pending tasks */
   private int count;
   /** guards the heap arrays */
   private Object lock = new Object();
   /** Test mode flag. */
   private boolean testmode = false;

   /**
    * A list of objects to execute when the scheduler goes down.
    */
   private ArrayList shutDownObjects;

   /**
    * Time to wait until rescheduling a task that was dropped.
    * The default value is 5 seconds.
    */
   private int droppedTaskRescheduleTime = 5;

   /**
    * Constructor.
    */
   public SchedulerService() {
      // Every scheduler reschedules the tasks its pool gave up on through this listener.
      addListener( new DroppedTaskListener() );
   }

   /**
    * Inherited.
    * @exception Exception inherited.
    */
   public void start() throws Exception {
      super.start();
      // The heap arrays are first created here, so schedule() must not be called before start().
      initArrays();
      count = 0;
      // At JVM exit the hook calls run(), which runs the registered shutdown objects.
      Runtime.getRuntime().addShutdownHook( new Thread(this) );
   }

   /**
    * Inherited.
    * @return Inherited.
    */
   public String getMetricsPrefix() {
      // Called from the ThreadPoolService constructor before this class's fields are set, so it
      // must not depend on them.
      return "scheduler";
   }

   public RunnableFactory getRunnableFactory() {
      // The scheduler is its own factory: workers pull due tasks from the heap through
      // createRunnable().
      return this;
   }

   /**
    * Initializes arrays to proper sizes
    */
   protected void initArrays(){
      // shutDownObjects exists only after the first call, so registerForShutDown() needs start()
      // to have run.
      if ( shutDownObjects == null )
         shutDownObjects = new ArrayList();
      // Also used to shrink: capacity always returns to INITIAL_SIZE, which fits the live entries
      // because shrinking happens only below THRESHOLD_SIZE (166 < 250).
      long[] newtimes = new long[INITIAL_SIZE];
      Runnable[] newtasks = new Runnable[INITIAL_SIZE];

      // if any items already there, copy over
      if ( count > 0 ){
         System.arraycopy(times,0,newtimes,0,count);
         System.arraycopy(tasks,0,newtasks,0,count);
      }
      times = newtimes;
      tasks = newtasks;
   }

   /**
    * Inherited.
    * @exception Exception Inherited.
    */
   public void destroy() throws Exception {
      super.destroy();
   }

   /**
    * Pull out the entry with the earliest time.
    */
   private Runnable remove(){
      // The basic pqueue extraction...
      Runnable r = tasks[0];
      // The last entry moves to the root and sifts down; callers must ensure count > 0.
      tasks[0] = tasks[--count];
      times[0] = times[count];
      tasks[count] = null;
      // Nodes at index count/2 and above have no children: with count 5, indexes 2 to 4 are
      // leaves.
      int half = count/2;
      for ( int i = 0; i < half; ){
         int child = 2 * i + 1;
         // Follows the earlier child so the root stays the minimum.
         if ( child + 1 < count && times[child + 1] < times[child] ) child++;
         if ( times[i] > times[child] ) {
            // swap
            long tmpTime = times[i];
            times[i] = times[child];
            times[child] = tmpTime;
            Runnable tmpTask = tasks[i];
            tasks[i] = tasks[child];
            tasks[child] = tmpTask;

            i = child;
         }
         else break;
      }
      return r;
   }

   /**
    * Insert a runnable task for the given clock time.<p>
    * Warning: this method is not synchronized; do that
    * ahead of time.<p>
    */
   private void insert(Runnable r, long when){
      // Grows by twice the current size, at most MAX_INCREMENT: 250 slots become 750, 3000 become
      // 8000.
      if (count == times.length){
         int increaseBy;
         if ((increaseBy = count*2) > MAX_INCREMENT)
            increaseBy = MAX_INCREMENT;
         // expand the arrays
         long[] newtimes = new long[count+increaseBy];
         System.arraycopy(times,0,newtimes,0,count);
         times = newtimes;
         Runnable[] newtasks = new Runnable[count + increaseBy];
         System.arraycopy(tasks,0,newtasks,0,count);
         tasks = newtasks;
      }
      int i = count++;
      int parent = (i-1)/2;
      times[i] = when;
      tasks[i] = r;
      // Strict comparison: an entry never moves above a parent with the same time.
      while ( i > 0 && times[i] < times[parent] ){
         // swap
         when = times[i];
         times[i] = times[parent];
         times[parent] = when;
         r = tasks[i];
         tasks[i] = tasks[parent];
         tasks[parent] = r;

         i = parent;
         parent = (i - 1)/2;
      }
   }

   /**
    * Waits until the earliest pending task is due and returns it.
    * Cancelled entries are skipped.
    * @return the next due task.
    */
   public Runnable createRunnable() throws InterruptedException {
      // Wait for one.  While there's one, launch a task.
      synchronized (lock) {
         Runnable r = null;
         while (r==null) {
            long now = System.currentTimeMillis();
            // The clock is re-read after every wakeup, because schedule() may have put an earlier
            // task at the head.
            while (count==0 || now < times[0]) {
               if (count == 0) {
                  lock.wait();
               } else {
                  // Positive here since now < times[0]; wait(0) would mean waiting until notified.
                  long timeout = times[0] - now;
                  lock.wait(timeout);
               }
               now = System.currentTimeMillis();
            }

            // cancel() leaves null slots, so the outer loop keeps removing until it gets a live
            // task.
            r = remove();
            // Shrinks when fewer than 166 entries remain in arrays grown past 250.
            if (count < THRESHOLD_SIZE && times.length > INITIAL_SIZE)
               //shrink the array if needed
               initArrays();
         }
         // Passes the wakeup on, so another waiting worker looks at the new head.
         lock.notify();
         return r;
      }
   }

   public Runnable swapRunnable(Runnable r) throws InterruptedException {
      // Returning null ends the worker's inner loop, so each task is fetched afresh through
      // createRunnable().
      return null;
   }

   public void destroyRunnable(Runnable r) {
   }

   public void invokeRunnable(Runnable r) {
      // Runs on the worker thread, inside the pool's active-handler limit.
      r.run();
   }


   public void destroyRunnable(Runnable r, int reason) { 
      destroyRunnable(r);
   }



   /**
    * Holds a runnable object in the scheduler, to run at
    * a predetermined time in the future.<p>
    *
    * @param 	r runnable task to be run at scheduled time
    * @param     when	time since the epoch at which to run runnable
    */
   public void schedule(Runnable r, long when) {
      synchronized (lock) {
         // insert() relies on the lock being held here.
         insert(r, when);
         // Wakes one waiting worker so it recomputes its wait against a possibly earlier head.
         lock.notify();
      }
   }

   /**
    * Holds a runnable object in the scheduler, to run when
    * after "when", where when is time until execution.<p>
    *
    * @param 	r		runnable task to be run at scheduled time
    * @param     when	milliseconds from now at which to run runnable
    */
   public void scheduleFromNow(Runnable r, long when) {
      // when is a delay in milliseconds, converted to clock time.
      schedule(r, System.currentTimeMillis() + when);
   }

   /**
    * Ensures that the given object will have its run() method
    * invoked before the scheduler stops due to a shutdown hook
    * being called.
    */
   public void registerForShutDown(Runnable object) {
      shutDownObjects.add(object);
   }

   /**
    * Cancel a pending runnable.
    * @param r   runnable to remove from the list of pending tasks
    * @return    number of runnables canceled
    */
   public int cancel(Runnable r){
      int n = 0;
      synchronized (lock){
         // Entries are nulled rather than removed, keeping heap order; they still count toward
         // count until they reach the head.
         for ( int i = 0; i < count; i++ ){
            if (tasks[i]==r) {
               // Every pending occurrence of the same instance is cancelled, hence the returned
               // number.
               tasks[i] = null;
               n++;
            }
         }
      }
      return n;
   }

   /**
    * Debug function to dump/check the current state of the heap array.
    */
   protected void dump(){
      long now = System.currentTimeMillis();
      for ( int i = 0; i < count; i++ ){
         // Cancelled (null) slots are skipped.
         if ( tasks[i] != null ){
            // Print the ms to run and the name of the object.
            if ( times[i] - now < 0 ) System.out.println( "Hold on! This one needs to run: "
               + times[i] + " (due " + (times[i]-now) + "ms from now) " + tasks[i].getClass().getName() );

            // Double-check the heap at this point.
            int left = (2*i)+1;
            int right = left+1;
            // Heap rule: no child runs earlier than its parent.
            if ( (left < count && times[i] > times[left]) ||
                 (right < count && times[i] > times[right]) ){
               System.out.println( "heap error at " + i + " left " + left + " right " + right );
            }
         }
      }
   }

   /**
    * Required for Runnable interface.
    * When the scheduler goes down from a shutdown hook
    * we use this method to call all the objects
    * registered with registerForShutDown().
    */
   public void run() {
      shutdownObjects();
   }

   /**
    * Allow the scheduler to cleanly shutdown by calling run() on
    * all objects registered via registerForShutDown()
    * It is not necessary that this method be called, as it is called
    * by run()
    */
   public void shutdownObjects() {
      // Runs on the shutdown-hook thread; an exception from one object stops the rest.
      Iterator iter = shutDownObjects.iterator();
      while (iter.hasNext()) {
         Runnable object = (Runnable) iter.next();
         object.run();
      }
   }

   /**
    * The number of seconds to wait until rescheduling
    * a task that was dropped.
    */
   public void setDroppedTaskRescheduleTime(int droppedTaskRescheduleTime) {
      // Seconds; DroppedTaskListener multiplies by 1000.
      this.droppedTaskRescheduleTime = droppedTaskRescheduleTime;
   }

   public int getDroppedTaskRescheduleTime() {
      return droppedTaskRescheduleTime;
   }
}
