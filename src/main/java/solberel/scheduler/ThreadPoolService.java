package solberel.scheduler;

import java.util.ArrayList;

import solberel.kernel.ServiceAdapter;
import solberel.metrics.Metrics;

/**
 * A service whose work is run by a thread pool.
 */
public abstract class ThreadPoolService extends ServiceAdapter
   implements ThreadPoolServiceMBean {

   /**
    * The thread pool that runs this service's tasks.
    */
   protected ThreadPool threadPool;

   /**
    * Null until init().
    */
   protected Metrics metrics;

   /**
    * List of objects that want notification of ThreadPool events.
    */
   protected ArrayList listeners;

   /**
    * Constructor.
    */
   public ThreadPoolService() {
      // Create a default threadpool.
      this.threadPool = new ThreadPool(getMetricsPrefix());
      // The pool was named above through getMetricsPrefix(), an overridable call made before
      // subclass fields are set.
      this.listeners = new ArrayList();
      // The maximum goes first: it starts at 0, and setting the minimum first would clamp it to 0.
      setMaxHandlerThreads(20);
      setMinHandlerThreads(1);
      setActiveHandlerThreads(10);
      // Seconds a thread waits for an active slot before its task is dropped.
      setThreadWaitTimeout(20);
   }


   /*
    *  Docs inherited from parent.
    */
   public void init() throws Exception {
      super.init();
      // Created before the pool's init() so the threads get metric wrappers; if null, only the
      // throttle is used.
      this.metrics = createMetrics();
      // getRunnableFactory() is called here, after the subclass is fully constructed.
      threadPool.init(getRunnableFactory(),metrics);
   }


   /*
    *  Starts the thread pool after the service itself has started.
    */
   public void start() throws Exception {
      super.start();
      // Workers start only after the service itself has started.
      threadPool.start();
   }


   /**
    *  Return a Runnable subclass that is handling the work.
    *  Subclasses must override this special object.
    */
   public abstract RunnableFactory getRunnableFactory();


   /**
    *  Returns the metrics object of this service.
    */
   public Metrics getMetrics() {
      return metrics;
   }


   /**
    *  Returns the prefix used to name the thread pool and its metrics.
    */
   public abstract String getMetricsPrefix();

   /**
    * Returns the minimum number of handler threads
    */
   public int getMinHandlerThreads() {
      return threadPool.minHandlers;
   }

   /**
    * Sets the minimum number of handler threads
    */
   public void setMinHandlerThreads(int minThreads) {
      threadPool.setMinThreads(minThreads);
   }

   /**
    * Returns the maximum number of handler threads
    */
   public int getMaxHandlerThreads() {
      return threadPool.maxHandlers;
   }

   /**
    * Sets the maximum number of handler threads
    */
   public void setMaxHandlerThreads(int maxThreads) {
      threadPool.setMaxThreads(maxThreads);
   }

   /**
    * Returns the number of active handler threads
    */
   public int getActiveHandlerThreads() {
      return threadPool.activeHandlers;
   }

   /**
    * Sets the active number of handler threads
    */
   public void setActiveHandlerThreads(int activeThreads) {
      threadPool.setActiveThreads(activeThreads);
   }

   /**
    * Set the seconds a threadpool thread is allowed to wait for an active handler slot.
    *
    * @param timeoutSeconds the number of seconds.
    */
   public void setThreadWaitTimeout(int timeoutSeconds) {
      threadPool.setThreadWaitTimeout(timeoutSeconds);
   }

   /**
    * Get the seconds a threadpool thread is allowed to wait for an active handler slot.
    *
    * @return the number of seconds.
    */
   public int getThreadWaitTimeout() {
      return threadPool.getThreadWaitTimeout();
   }

   /**
    * Add a ThreadPoolEventListener.
    *
    * @param listener object that wants to listen to ThreadPool events.
    */
   public void addListener(ThreadPoolEventListener listener) {
      listeners.add(listener);
   }

   /**
    * Send an event to all the listeners.
    *
    * @param event The event being fired by the ThreadPool.
    */
   public void handleEvent(ThreadPoolEvent event) {
      // Listeners run in the order added, on the firing thread; from ThreadPool that thread holds
      // the throttle lock.
      for (int i = 0; i < listeners.size(); ++i) {
         ThreadPoolEventListener listener = (ThreadPoolEventListener) listeners.get(i);
         listener.handleEvent(event);
      }
   }
}
