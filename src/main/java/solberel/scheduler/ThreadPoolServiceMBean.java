/*
 * Exposes the worker thread settings of a service run by a thread pool: the minimum and maximum
 * handler threads, the active count and the seconds a thread waits.
 */
package solberel.scheduler;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the services run by a thread pool.
 */
public interface ThreadPoolServiceMBean extends ServiceMBean {
   public int getMinHandlerThreads();
   public void setMinHandlerThreads(int minThreads);

   public int getMaxHandlerThreads();
   public void setMaxHandlerThreads(int maxThreads);

   public int getActiveHandlerThreads();
   public void setActiveHandlerThreads(int activeThreads);

   public int getThreadWaitTimeout();
   public void setThreadWaitTimeout(int timeoutSeconds);
}
