package solberel.scheduler;

/**
  A counting semaphore. Conceptually, a semaphore maintains a set
  of permits. Each acquire() blocks if necessary until a permit is
  available, and decrements it. Each release() adds a permit.
  Semaphores are conceptually used for restricting the number of threads
  than can access some (physical or logical) resource.
  <p>
  <b>Memory Consistency Properties</b>
  Methods in this class have the memory visibility properties of synchronized methods.
 */
public class JSemaphore {
  /** number of available permits **/
  private int availablePermits;

  /**
   * Create a Semaphore with the given number of permits.
   * @param initialPermits the number of initial permits available.
   * A negative value is rejected with an IllegalArgumentException.
   */

  public JSemaphore(int initialPermits) {
    // Zero is allowed; the first acquire() then blocks until a release().
    if (initialPermits < 0)
      throw new IllegalArgumentException("[" + initialPermits + "] < 0");
    availablePermits = initialPermits;
  }

  /**
   * acquire a permit
   * @exception InterruptedException if the thread  was interrupted
   * while waiting.
   */

  public void acquire() throws InterruptedException {
    // Thread.interrupted() clears the flag, so a pending interrupt is thrown once, before taking
    // the lock.
    if (Thread.interrupted()) throw new InterruptedException();
    synchronized(this) {
      try {
        // A loop, not an if: another thread may take the permit between the notify and this thread
        // waking.
        while (availablePermits <= 0)
          wait();
        --availablePermits;
      }
      catch(InterruptedException ex) {
        // This waiter may have absorbed the notify from release(); passing it on keeps that permit
        // from going unclaimed.
        notify();  // propagate to a non-interrupted thread
        throw ex;
      }
    }
  }

  /**
   * acquire a permit or return false if timed out
   * @param msecs the length of time in milliseconds to wait for permit
   * @return true if acquired, false if timed out or interrupted.
   */

  public boolean acquire(long msecs) {
    // Unlike acquire(), an interrupt is reported as false rather than thrown, and the flag is
    // cleared.
    if (Thread.interrupted()) return false;
    synchronized(this) {
      if (availablePermits > 0) {
        --availablePermits;
        return true;
      }
      else if (msecs <= 0)
        return false;
      else {
        try {
          long startTime = System.currentTimeMillis();
          long waitTime = msecs;
          for (;;) {
            wait(waitTime);
            if (availablePermits <= 0) {
              // Remaining time is measured from the first wait, so early wakeups don't extend the
              // total: with 1000 ms, a wakeup after 300 ms waits 700 more.
              waitTime = msecs - (System.currentTimeMillis() - startTime);
              if (waitTime > 0)
                continue;
              else
                return false;
            }
            else {
              --availablePermits;
              return true;
            }
          }

        }
        catch (InterruptedException ex) {
          notify();  // propagate to a non-interrupted thread
          return false;
        }
      }
    }
  }

  /**
   * release a permit
   */

  public synchronized void release() { 
    ++availablePermits;
    // One permit wakes at most one waiter.
    notify();
  }

  /**
   * return the current number of available permits
   * @return the number of available permits
   */

  public synchronized long getAvailablePermits() {
    return availablePermits;
  }
}
