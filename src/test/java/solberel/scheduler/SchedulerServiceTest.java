package solberel.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The scheduler runs the server's timers on its thread pool.
 */
public class SchedulerServiceTest {

    private SchedulerService scheduler;
    /**
     * Synchronized because tasks add from worker threads while the test thread reads size and
     * contents.
     */
    private List ran = Collections.synchronizedList(new ArrayList());

    @Before
    public void startScheduler() throws Exception {
        scheduler = new SchedulerService();
        scheduler.init();
        scheduler.start();
    }

    @After
    public void stopScheduler() {
        // Only the pool is shut down; each test builds a new scheduler before it.
        scheduler.threadPool.shutdown();
    }

    private Runnable task(final String name, final long busyMs) {
        return new Runnable() {
            public void run() {
                // Records true when run on a pool worker, false when run on the caller's thread.
                ran.add(name + " " + (Thread.currentThread() instanceof WorkerThread));
                try {
                    // busyMs keeps the worker busy; an interrupt only ends the sleep early.
                    Thread.sleep(busyMs);
                } catch (InterruptedException e) {
                }
            }
        };
    }

    /**
     * Polls every 20 ms until n tasks ran or ms pass; it never fails itself, the assertions after
     * it do.
     */
    private void waitFor(int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (ran.size() < n && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /** Tasks run once each, in the order of their times, on the pool's worker threads. */
    @Test
    public void runsTasksInTimeOrder() throws Exception {
        scheduler.scheduleFromNow(task("c", 0), 600);
        scheduler.scheduleFromNow(task("a", 0), 100);
        scheduler.scheduleFromNow(task("b", 0), 300);
        waitFor(3, 5000);
        // Extra time so a second run of any task would show in the list.
        Thread.sleep(200);
        assertEquals("[a true, b true, c true]", ran.toString());
    }

    /** A cancelled task never runs; cancel counts every pending run of it. */
    @Test
    public void cancelsPendingTasks() throws Exception {
        Runnable dropped = task("dropped", 0);
        scheduler.scheduleFromNow(dropped, 200);
        scheduler.scheduleFromNow(dropped, 250);
        scheduler.scheduleFromNow(task("kept", 0), 400);
        // Both schedules of the same Runnable count, giving 2.
        assertEquals(2, scheduler.cancel(dropped));
        waitFor(1, 5000);
        // Past the 200 and 250 ms times, so a cancelled run would have shown.
        Thread.sleep(300);
        assertEquals("[kept true]", ran.toString());
    }

    /**
     * When every active handler stays busy past the wait timeout, the waiting task is dropped
     * and the scheduler runs it again after the reschedule time.
     */
    @Test
    public void reschedulesTasksDroppedByThePool() throws Exception {
        // With one handler and one-second wait and reschedule times, the run takes at least 1900
        // ms: a second waiting, a second before the rerun, 100 ms slack.
        scheduler.setActiveHandlerThreads(1);
        scheduler.setThreadWaitTimeout(1);
        scheduler.setDroppedTaskRescheduleTime(1);
        long start = System.currentTimeMillis();
        scheduler.scheduleFromNow(task("slow", 1800), 0);
        // far enough behind "slow" that its worker has taken the one handler on a loaded machine
        scheduler.scheduleFromNow(task("late", 0), 300);
        waitFor(2, 8000);
        assertEquals("[slow true, late true]", ran.toString());
        // waited a second for the busy handler, then a second before running again
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }

    /** Objects registered for shutdown run when the scheduler's shutdown hook runs. */
    @Test
    public void runsShutdownObjects() {
        scheduler.registerForShutDown(task("closed", 0));
        // Called directly, as the JVM calls a shutdown hook, so the object runs on the test thread
        // and records false.
        scheduler.run();
        assertTrue(ran.contains("closed false"));
    }
}
