package solberel.pool;

/**
 * Every few seconds lets the pool take back the objects that have been checked out for too
 * long ({@link ObjectPool#checkTimeout}). Ends when its thread is interrupted.
 */
public class LifeGuardThread implements Runnable {
    private int seconds;
    private ObjectPool pool;

    public LifeGuardThread(int seconds, ObjectPool pool) {
        this.seconds = seconds;
        this.pool = pool;
    }

    public void run() {
        try {
            // An interrupt during sleep ends the loop through the catch; this check catches one
            // that lands while checkTimeout runs.
            while (!Thread.currentThread().isInterrupted()) {
                // Sleeps before the first check, so it comes one full period after start; 1000L
                // keeps the product a long, since 3,000,000 seconds would overflow int.
                Thread.sleep(seconds * 1000L);
                pool.checkTimeout();
            }
        } catch (InterruptedException e) {
        }
    }
}
