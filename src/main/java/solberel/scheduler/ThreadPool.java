package solberel.scheduler;

import solberel.metrics.Metrics;
import solberel.metrics.MetricsConstants;
import solberel.util.RB;

/**
  A Threadpool class.
  <p>
  Worker threads pull runnables from a RunnableFactory and run them.
  The pool keeps at least the minimum number of threads listening,
  never spawns more than the maximum, and limits how many threads
  may run tasks at once to the active count.
  When a Metrics object is given, thread states are reported as metrics.
  */
public final class ThreadPool
   extends ThreadGroup
   implements MetricsConstants {

   /**
    *  Runnable factory for the threads
    */
   protected RunnableFactory service;

   /**
    *  Metrics manager
    */
   protected Metrics mm;

   /**
    *  Minimum number of handlers to have spawned
    */
   protected int minHandlers;

   /**
    *  Maximum number of handlers to have active
    */
   protected int activeHandlers;

   /**
    *  Maximum number of handlers to have spawned
    */
   protected int maxHandlers;

   /**
    * Seconds a thread may wait for an active handler slot before its task is dropped.
    */
   protected int threadTimeout;

   /**
    * A metric handle for listening threads waiting for a new task
    */
   protected int listeningMetric;

   /**
    * A metric handle for threads that are processing their task
    */
   protected int busyMetric;

   /**
    * A metric handle for the delay in milliseconds of delayed requests
    */
   protected int delayMetric;

   /**
    * A metric handle for threads that hold a task and wait for an active handler slot
    */
   protected int waitingMetric;

   /**
    * A metric handle for threads that are idle
    */
   protected int idleMetric;

   /**
    * A metric handle for total number of threads in this pool
    */
   protected int totalMetric;

   /**
    * Delayed request incidence metric
    */
   protected int gotDelayed;

   /**
    * Incidence counter for dropped requests
    */
   protected int gotDropped;

   /**
    * Created in init(); spawnHandler() and cleanupHandler() need init() first.
    */
   private Throttle throttle;

   /**
    *  Tracks the thread counts of the pool.
    */
   final class Throttle {

   /**
    * total: live threads; busy: threads holding an active slot; listening: threads inside
    * createRunnable(); justSpawned: started but not yet listening.
    */
   int total, busy, listening, justSpawned;

   synchronized void spawned() {
      total++;
      justSpawned++;
   }

   synchronized void died() {
      total--;

      // Started threads count as listeners so one gap is not filled twice.
      int willListen = listening + justSpawned;

      // See whether we need to spawn one to get back to minimum.
      WorkerThread wt = (WorkerThread) Thread.currentThread();
      // Replaces a dying thread only below the minimum and outside shutdown; must be called on a
      // WorkerThread or the cast fails.
      if (willListen < minHandlers && total < maxHandlers && !wt.isShutdown())
         spawnHandler();

   }

   synchronized void listening(boolean isNew) {
      if (isNew) {
        // A new thread's first listen moves it from justSpawned to listening.
        justSpawned--;
      }

      listening++;
   }

   void enter(Runnable r) {
      synchronized(this) {
         // Fast path: a slot is free.
         if (busy < activeHandlers) {
              busy++;
              return;
         }

         try {
            long startTime = System.currentTimeMillis();
            // Seconds to milliseconds: the default 20 gives 20000.
            long timeout = 1000*getThreadWaitTimeout();
            long waitTime = timeout;

            for (;;) {
               // With a timeout of 0 this waits until an exit() notifies.
               wait(waitTime);

               if (busy >= activeHandlers) {
                  waitTime = timeout - (System.currentTimeMillis() - startTime);
                  if (waitTime > 0)
                     continue;

                  else {
                     // Tell the listeners that no active handler became available in time
                     ((ThreadPoolService) service).handleEvent(new ThreadPoolEvent(ThreadPoolEvent.ACTIVE_HANDLER_NOT_AVAILABLE,
                                                                              (ThreadPoolService) service,
                                                                              r)
                                      );
                     // Listeners run while this thread holds the throttle lock; the exception
                     // keeps the task from running.
                     throw new RuntimeException(RB.getString(this,"ThreadPool.Timeout"));
                  }
               }
               else {
                  busy++;
                  return;
               }
            }
         }
         catch (InterruptedException ex) {
            // This waiter may have absorbed an exit() notify; passing it on keeps the freed slot
            // from going unclaimed.
            notify();  // propagate to a non-interrupted thread
            throw new RuntimeException(RB.getString(this,"ThreadPool.Timeout"));
         }
      }
   }

   synchronized void exit() {
      busy--;
      // One exit frees one slot and wakes one waiter.
      notify();
   }
}

   /**
    *  Counter used to name the handler threads of this pool
    */
   private long handlerId=0;

   /**
    *  Create a thread group under runnable handlers
    *
    *@param  groupName  name of the thread group
    *@param  factory    runnable provider
    */
   public ThreadPool(String groupName, RunnableFactory factory) {
      super(groupName);
      // No metrics: threads are wrapped only with the throttle.
      init(factory,null);
   }


   /**
    *  Create a thread group; init() must be called before use.
    *
    *@param  groupName  name of the thread group
    */
   public ThreadPool(String groupName) {
      // throttle stays null until init() is called.
      super(groupName);
   }

   /**
    * Initialize the threadpool to a given factory and metrics.
    *
    * @param service the runnable factory serving this pool.
    * @param mm the server's metrics object.
    */
   public void init(RunnableFactory service, Metrics mm) {
      this.service = service;
      this.mm = mm;
      throttle = new Throttle();
      if (mm != null) {
         // Names are group name plus suffix, e.g. "scheduler.listenTh".
         listeningMetric = mm.createMetric(getName() + '.' + "listenTh");
         waitingMetric = mm.createMetric(getName() + '.' + "delayTh");
         idleMetric = mm.createMetric(getName() + '.' + "idleTh");
         busyMetric = mm.createMetric(getName() + '.' + "busyTh");
         totalMetric = mm.createMetric(getName() + '.' + "totalTh");
         gotDelayed = mm.createMetric(getName() + '.' + "delayRq", true);
         gotDropped = mm.createMetric(getName() + '.' + "droppedRq", true);
         delayMetric = mm.createMetric(getName() + '.' + "delayMs", true);
      }
   }

   /**
    * Spawn threads to get number of active threads to equal minHandlers
    */
   public void start() {
      // Only the minimum is started here; more threads are spawned on demand by the throttle.
      for (int i = 0; i < minHandlers; ++i) {
         spawnHandler();
      }
   }

   /**
    *  Create and start a new worker thread.
    *
    * Run worker threads through the factory, wrapped with the
    * throttle and, when metrics are enabled, with the metrics wrappers.
    */
   protected void spawnHandler() {
      // create thread
      String threadName = getName() + '-' + handlerId++;
      WorkerThread t;
      if (mm != null) {
         // UpstreamMetrics sits outside the throttle and DownstreamMetrics inside, so time spent
         // waiting for a slot counts as waiting and only time inside a slot counts as busy.
         t = new WorkerThread(this,threadName,new UpstreamMetrics(new ThreadThrottle(new DownstreamMetrics(service))));
         mm.updateMetric(totalMetric,1);
         mm.updateMetric(idleMetric,1);
      }
      else {
         t = new WorkerThread(this,threadName,new ThreadThrottle(service));
      }
      // Counted before start() so the thread is in justSpawned before it can reach listening().
      throttle.spawned();
      t.start();
   }

      /**
       * Called once from each worker's final finally; undoes the counts added by spawnHandler().
       */
      public void cleanupHandler() {
         if (mm != null) {
            mm.updateMetric(totalMetric,-1);
            mm.updateMetric(idleMetric,-1);
         }
         throttle.died();
      }

   final class UpstreamMetrics implements RunnableFactory {
      RunnableFactory factory;

      UpstreamMetrics(RunnableFactory factory) {
         this.factory = factory;
      }

      public Runnable createRunnable() throws InterruptedException {
         // The thread counts as listening instead of idle while it waits for a task.
         mm.updateMetric(listeningMetric,+1);
         mm.updateMetric(idleMetric,-1);

         try {
            return factory.createRunnable();
         }
         finally {
            mm.updateMetric(listeningMetric,-1);
            mm.updateMetric(idleMetric,1);
         }
      }

      /*
      Do we actually get reported for tasks that swap runnables?
      */
      public Runnable swapRunnable(Runnable r) throws InterruptedException {
         return factory.swapRunnable(r);
      }

      public void destroyRunnable(Runnable r, int reason) {
         factory.destroyRunnable(r,reason);
      }

      public void invokeRunnable(Runnable r) {
         // idle becomes waiting here; DownstreamMetrics turns waiting into busy once a slot is
         // held.
         mm.updateMetric(idleMetric,-1);
         mm.updateMetric(waitingMetric,1);

         try {
            factory.invokeRunnable(r);
         }
         finally {
            mm.updateMetric(waitingMetric,-1);
            mm.updateMetric(idleMetric,1);
         }
      }
   }

   final class DownstreamMetrics implements RunnableFactory {
      RunnableFactory factory;

      DownstreamMetrics(RunnableFactory factory) {
         this.factory = factory;
      }

      public Runnable createRunnable() throws InterruptedException {
         return factory.createRunnable();
      }

      public Runnable swapRunnable(Runnable r) throws InterruptedException {
         return factory.swapRunnable(r);
      }

      public void destroyRunnable(Runnable r, int reason) {
         // reason 1: dropped by the throttle
         if (reason == 1) {
            mm.updateMetric(gotDropped,1);
         }

         factory.destroyRunnable(r,reason);
      }

      public void invokeRunnable(Runnable r) {
         WorkerThread wt = (WorkerThread) Thread.currentThread();
         
         // startTime is set by markStart() before each task; the delay is milliseconds since then,
         // cast to int.
         if (wt.delayed) {
            mm.updateMetric(gotDelayed,1);
            long t = System.currentTimeMillis();
            mm.updateMetric(delayMetric,(int) (t-wt.startTime));
         }

         mm.updateMetric(waitingMetric,-1);
         mm.updateMetric(busyMetric,+1);

         try {
            factory.invokeRunnable(r);
         }
         finally {
            mm.updateMetric(busyMetric,-1);
            mm.updateMetric(waitingMetric,1);
         }
      }
   }

   final class ThreadThrottle implements RunnableFactory {
      RunnableFactory factory;

      ThreadThrottle(RunnableFactory factory) {
         this.factory = factory;
      }
      
      public Runnable createRunnable() throws InterruptedException {
         Runnable r = null;
         WorkerThread wt = (WorkerThread) Thread.currentThread();
         // On a thread's first call this moves it out of justSpawned.
         throttle.listening(wt.isNew);
         wt.isNew = false;

         try {
            r = factory.createRunnable();

            if (r != null) {
               // An interrupt during the wait hands the task back with reason 3 and ends the
               // thread.
               if (wt.isInterrupted()) {
                  factory.destroyRunnable(r,3);
                  r = null;
                  throw new InterruptedException();
               }
            }
         }
         finally {
            boolean destroy = false;

            // Counts are read and changed under the throttle lock so spawn decisions see
            // consistent numbers.
            synchronized(throttle) {
               throttle.listening--;
               // E.g. listening 0 after the decrement plus justSpawned 1 gives willListen 1.
               int willListen = throttle.listening + throttle.justSpawned;

               // r is null here both when the factory returned null and when it threw.
               if (r != null) {
                  /*
                  If nobody is left listening, the pool is at its maximum and
                  all active slots are busy, drop this request; otherwise
                  spawn a thread when below the minimum.
                  */
                  if (willListen <= 0 && throttle.total >= maxHandlers && throttle.busy >= activeHandlers)
                     destroy = true;

                  else if (willListen < minHandlers && throttle.total < maxHandlers)
                     spawnHandler();
               }
               else {
                  /*
                  No runnable: keep the pool at its minimum, and let this
                  thread end when enough others are listening.
                  */
                  if (willListen < minHandlers && throttle.total < maxHandlers && !wt.isShutdown())
                     spawnHandler();

                  // A surplus thread ends by throwing InterruptedException, which WorkerThread
                  // treats as a normal exit; thrown in finally, it replaces any exception already
                  // under way.
                  if (willListen >= minHandlers) {
                     throw new InterruptedException();
                  }
               }
            }

            if (destroy) {
               // Done outside the throttle lock; reason 1 is counted as dropped by
               // DownstreamMetrics.
               factory.destroyRunnable(r,1);
               r = null;
            }
         }

         return r;
      }

      public Runnable swapRunnable(Runnable r) throws InterruptedException {
         return factory.swapRunnable(r);
      }

      public void destroyRunnable(Runnable r, int reason) {
         factory.destroyRunnable(r,reason);
      }

      public void invokeRunnable(Runnable r) {
         // Blocks until busy is below activeHandlers or the thread wait timeout passes.
         throttle.enter(r);
         try {
            factory.invokeRunnable(r);
         }
         finally {
            throttle.exit();
         }
      }
   }

   /**
    * Sets the minimum number of threads, between 1 and the maximum.
    */
   public void setMinThreads(int i) {
      // Clamped against the current maximum, so the maximum must be set first.
      if (i < 1)
         i = 1;

      if (i > maxHandlers)
         i = maxHandlers;

      minHandlers = i;
   }

   /**
    * Sets the number of threads that may run tasks at once, between 1 and the maximum.
    */
   public void setActiveThreads(int i) {
      if (i < 1)
         i = 1;

      if (i > maxHandlers)
         i = maxHandlers;

      activeHandlers = i;
   }

   /**
    * Sets the maximum number of threads, at least 1; lowers the minimum
    * and active counts if they exceed it.
    */
   public void setMaxThreads(int i) {
      if (i < 1)
         i = 1;

      // Lowering the maximum pulls minimum and active down; raising it leaves them.
      if (minHandlers > i)
         minHandlers = i;

      if (activeHandlers > i)
         activeHandlers = i;

      maxHandlers = i;
   }

   /**
    * Set the seconds a threadpool thread is allowed to wait for an active handler slot.
    *
    * @param timeoutSeconds the number of seconds.
    */
   public void setThreadWaitTimeout(int timeoutSeconds) {
      threadTimeout = timeoutSeconds;
   }

   /**
    * Get the seconds a threadpool thread is allowed to wait for an active handler slot.
    *
    * @return the number of seconds.
    */
   public int getThreadWaitTimeout() {
      return threadTimeout;
   }

   /**
    *  Interrupt all the threads in the group.
    */
   public synchronized void shutdown() {
      Thread[] list = new Thread[activeCount()];
      // activeCount() is an estimate; threads beyond the array length are not listed, and
      // subgroups are not searched.
      int nHandlers = enumerate(list,false);

      for (int i = nHandlers; i-- > 0; ) {
         // WorkerThread.interrupt() also sets its shutdown flag, so threads are not replaced after
         // dying.
         list[i].interrupt();
      }
   }

}
