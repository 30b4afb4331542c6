package solberel.pool;

/**
 * Every few seconds lets the pool close its idle objects that have timed out
 * ({@link ObjectPool#cleanUp}). Ends when its thread is interrupted.
 */
public class PoolSkimmerThread implements Runnable {
    private int seconds;
    private ObjectPool pool;

    public PoolSkimmerThread(int seconds, ObjectPool pool) {
        this.seconds = seconds;
        this.pool = pool;
    }

    public void run() {
        try {
            // An interrupt during sleep ends the loop through the catch; this check catches one
            // that arrives while cleanUp runs.
            while (!Thread.currentThread().isInterrupted()) {
                // Sleeps first, so cleanUp first runs one full period after start; 1000L keeps the
                // product a long, since 3,000,000 seconds would overflow int.
                Thread.sleep(seconds * 1000L);
                pool.cleanUp();
            }
        } catch (InterruptedException e) {
        }
    }
}
