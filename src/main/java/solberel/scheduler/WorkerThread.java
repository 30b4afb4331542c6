package solberel.scheduler;

import java.util.Stack;

import solberel.instrument.MethodInstrumentor;
import solberel.util.IntStack;

/**
  A thread for servicing a request.

  <p>Stores attributes specific to handling the current request,
  such as the request object and the filter stacks.

  */
public final class WorkerThread extends Thread {
   /**
    * Set by markStart() before each task; read by currentTimeMillis() and the delay metric.
    */
   long startTime;
   /**
    * The request associated with this thread.
    */
   private Object request;

   private boolean shutdown = false;

   /**
    * Boolean flag for whether we experienced a pause in the
    * processing of our request.
    */
   boolean delayed;

   /**
    * Filter index stack.
    */
   private IntStack filterIndexStack;
   /**
    * Filter target stack.
    */
   private Stack filterTargetStack;
   /**
    * Boolean flag for whether we listened already.
    */
   boolean isNew = true;

   WorkerThread next;
   private RunnableFactory factory;

   /**
    *  Create a WorkerThread with your runnable factory.
    *
    * Pull runnables from the factory.  When there is no more use of the 
    * runnable, return it to the factory.
    */
   public WorkerThread(ThreadGroup threadGroup, String threadName, RunnableFactory factory) {
      super(threadGroup,threadName);
      this.factory = factory;
   }

   /**
    *  Docs inherited from parent.
    */
   public void run() {
      // The outer finally runs cleanupHandler() exactly once per thread, whatever ends the loop.
      try {
         do {
            Runnable r = null;

            try {
               // Grab a new runnable here
               r = factory.createRunnable();

               // swapRunnable() can hand back a further task without going through
               // createRunnable(); null ends the inner loop.
               while (r != null) {
                  markStart();

                  factory.invokeRunnable(r);

                  // reason 2: controlled shutdown
                  if (shutdown) {
                     factory.destroyRunnable(r,2);
                     r = null;
                     throw new InterruptedException();
                  }

                  /*
                  Here's the "DANGER!" tape.  If anybody is using a basic
                  destroy function to figure out how to pool runnables,
                  it will break on this swap.... because you can't 
                  tell if there was an exception doing it.
                  */
                  r = factory.swapRunnable(r);

                  if (shutdown && r != null) {
                     factory.destroyRunnable(r,2);
                     r = null;
                     throw new InterruptedException();
                  }
               }
            }
            catch (InterruptedException ex) {
               // InterruptedException is the normal exit, used by shutdown and by the throttle to
               // retire surplus threads.
               break;
            }
            catch (Throwable t) {
               // Other failures are logged, and the thread goes on to pull another task.
               t.printStackTrace(System.err);
            }
            finally {
               // reason 3: abandoned by an exception
               if (r != null)
                  factory.destroyRunnable(r,3);
            }
         } while (!shutdown && !isInterrupted());
      }
      finally {
         ((ThreadPool) getThreadGroup()).cleanupHandler();
      }
   }

   /**
    *  Interrupt this worker thread
    */
   public void interrupt() {
      // The flag is set before interrupting, so a thread woken by the interrupt already sees
      // shutdown.
      shutdown = true;
      super.interrupt();
   }

   /**
    *  Is this worker thread shutdown?
    *
    * @return the shutdown flag
    */
   public boolean isShutdown() {
      return shutdown;
   }

   /**
    * Initiate the processing of a request.<p>
    *
    * Records the start time of the request and clears the
    * instrumentation results of this thread.
    */
   private void markStart() {
      startTime = System.currentTimeMillis();
      MethodInstrumentor.clearRequestThreadResults();
   }


   /**
    * Returns a cached time for the start of this request.
    * Avoid repeat calls to calculate the time of this request.
    */
   public static final long currentTimeMillis() {
      // For a worker this is the start of its current task, not the current time.
      try {
      return ((WorkerThread) currentThread()).startTime;
      }
      catch (ClassCastException ex) {
         // Non-worker threads fall back to the clock.
         return System.currentTimeMillis();
      }
   }

   /**
    * Get request object associated with that thread.
    */
   public Object getServletRequest() {
      return request;
   }

   /**
    * Associate a request object with that thread.
    */
   public void setServletRequest(Object r) {
      request = r;
   }

   /**
    * Push a Filter object on the filter stack.
    * When we call a Filter.doFilter() method, we put
    * the current Filter on the stack for later
    * use by FilterChain.doFilter()
    */
   public void pushFilterTarget(Object target) {
      initStack();
      // Each pushed target gets its own index counter, starting at 0.
      filterIndexStack.push(0);
      filterTargetStack.push(target);
   }

   /**
    * Pop a Filter object.
    * When the FilterChain.doFilter() method is done,
    * we pop the stack to return to the previous filter state.
    */
   public Object popFilterTarget() {
      initStack();
      filterIndexStack.pop();
      return filterTargetStack.pop();
   }

   /**
    * Return the next Filter index to execute
    * for the Filter item at the top of the stack.
    */
   public int getFilterIndex() {
      initStack();
      // Returns the current index and advances it: after a push, calls return 0, then 1, then 2.
      int n = filterIndexStack.pop();
      filterIndexStack.push(n+1);
      return n;
   }

   /**
    * Clear both the filter index and filter object stacks.
    */
   public void clearFilterStack() {
      initStack();
      filterIndexStack.clear();
      filterTargetStack.clear();
   }

   /**
    * Initialize the stack objects
    */
   private final void initStack() {
      // Both stacks are created together on first use.
      if (filterIndexStack == null) {
         filterIndexStack = new IntStack();
         filterTargetStack = new Stack();
      }
   }
}
