package solberel.tyrex.services;

import java.io.PrintWriter;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * Owns a single-linked list of daemon threads and restarts any that have died; the master itself
 * is the ThreadGroup of every daemon it starts, so their uncaught exceptions come back here.
 */
public class DaemonMaster extends ThreadGroup
    implements Runnable
{
    /** The time to check every registered thread. */
    private static final long CHECK_EVERY = 60000;


    /** The first thread record. */
    private DaemonRecord _first;

    /** The number of thread record. */
    private int _count;


    /** The singleton instance of this class. */
    private static final DaemonMaster _instance = new DaemonMaster();


    /**
     * Default constructor, hidden. Create and start the verifier
     * daemon.
     */
    private DaemonMaster()
    {
	// Creating the singleton starts the watcher thread during class initialization, at maximum
	// priority and as a daemon so it never keeps the VM alive.
	super("tyrex.util.daemonMaster");
	Thread thread = new Thread(this, this, "tyrex.util.daemonMaster");
	thread.setPriority(Thread.MAX_PRIORITY);
	thread.setDaemon(true);
	thread.start();
    }


    /**
     * Get the number of registered daemons.
     */
    public static int getCount()
    {
	// Read without locking, so the value may be stale.
	return _instance._count;
    }


    /**
     * Add a daemon thread with a name. The daemon thread will be
     * monitored and resurected should an exception cause it to
     * terminate. The daemon thread will be created and started by
     * this call. It will be created with the default priority of 5.
     * <p>
     * An attempt to add the same runnable more than once has no
     * effect. A daemon with the same name can be added and will be
     * treated as a separate thread.
     * <p>
     * To prevent the thread from being resurected a call to {@link
     * #removeDaemon} will stop the daemon monitoring and
     * interrupt the thread.
     *
     * @param runnable The runnable to execute in this daemon thread
     * @param name The name of the thread
     */
    public static void addDaemon( Runnable runnable, String name )
    {
	addDaemon( runnable, name, Thread.NORM_PRIORITY );
    }


    /**
     * Add a daemon thread with a name and thread priority. The daemon
     * thread will be monitored and resurected should an exception
     * cause it to terminate. The daemon thread will be created and
     * started by this call.
     * <p>
     * An attempt to add the same runnable more than once has no
     * effect. A daemon with the same name can be added and will be
     * treated as a separate thread.
     * <p>
     * To prevent the thread from being resurected a call to {@link
     * #removeDaemon} will stop the daemon monitoring and
     * interrupt the thread.
     *
     * @param runnable The runnable to execute in this daemon thread
     * @param name The name of the thread
     * @param priority The thread priority
     */
    public static void addDaemon( Runnable runnable, String name, int priority )
    {
	synchronized ( _instance ) {
	    if ( runnable == null )
		throw new IllegalArgumentException( RB.getString(DaemonMaster.class,"DaemonMaster.nullRunnable" ) );
	    if ( name == null )
		throw new IllegalArgumentException( RB.getString(DaemonMaster.class,"DaemonMaster.nullName" ) );

	    // Check that the daemon hasn't been added already.
	    DaemonRecord record = _instance._first;
	    while ( record != null ) {
		// Duplicates are detected by runnable identity, not equals, so a second registration
		// leaves the first thread's name and priority in place.
		if ( record._runnable == runnable )
		    return;
		record = record._next;
	    }

	    // Create the thread and associated record.
	    // Add and start the thread.
	    Thread thread = new Thread( _instance, runnable, name );
	    // New records are pushed at the head, so dump lists the newest first.
	    _instance._first = new DaemonRecord( runnable, name, priority, thread, _instance._first );
	    ++_instance._count;
	    thread.setPriority( priority );
	    thread.start();
	}
    }


    /**
     * Remove a daemong. The daemon is matched by the runnable. The
     * thread will be interrupted and will not be brought back.
     *
     * @param runnable The runnable associated with the thread
     */
    public static boolean removeDaemon( Runnable runnable )
    {
	synchronized ( _instance ) {
	    // Locate the record, remove it from the list, and
	    // interrupt the thread.
	    DaemonRecord record = _instance._first;
	    DaemonRecord last = null;
	    while ( record != null ) {
		// Match by identity, as in addDaemon; the record is unlinked before the interrupt, so the
		// watcher cannot restart it even if the thread stops.
		if ( record._runnable == runnable ) {
		    if ( last == null )
			_instance._first = record._next;
		    else 
			last._next = record._next;
		    // Interrupting only asks the thread to stop; a runnable that ignores interrupts keeps
		    // running but is no longer restarted.
		    --_instance._count;
		    // However, if we remove the daemon, we interrupt it
		    // in the hopes that it will kill itself.
		    record._thread.interrupt();
		    return true;
		}
		last = record;
		record = record._next;
	    }
	}
	// No record that describes this daemon...
	return false;
    }


    /**
     * Dump all the daemons currently active in the master.
     *
     * @param writer The print writer use
     */
    public synchronized static void dump( PrintWriter writer )
    {
	DaemonRecord record;

	record = _instance._first;
	while ( record != null ) {
	    writer.println( "  " + record._name );
	    writer.println( "    Thread:   " + record._thread );
	    writer.println( "    Runnable: " + record._runnable );
	    writer.println( "    Priority: " + record._priority );
	    record = record._next;
	}
    }

    /**
     * Handle the case of uncaught exception. We don't really expect
     * this to happen, but if it happens, we at least want to log it.
     * The verifier daemon will be notified to restart the daemon.
     */
    public void uncaughtException( Thread thread, Throwable except )
    {
	JRun.logger.logError( RB.getString(DaemonMaster.class,"DaemonMaster.daemonError", thread.getName() ), except );
	synchronized( _instance ) {
	    // Wakes the watcher early so a crashed daemon is restarted without waiting out the full
	    // minute.
	    _instance.notify();
	}
    }


    /**
     * Called by the verifier daemon to monitor the registered daemons.
     * Easy task, not much to it. If a daemon is found terminated, we
     * need to resurect it.
     */
    public void run()
    {
	DaemonRecord    record;

	try {
	    while ( true ) {
		synchronized ( this ) {
		    // Search all the records for a dead thread.
		    // If found, bring it back to life.
		    record = _first;
		    while ( record != null ) {
			// A thread that ended normally is restarted too, since only isAlive is checked; the
			// runnable is reused, so it must tolerate running again.
			if ( ! record._thread.isAlive() ) {
			    JRun.logger.logInfo( RB.getString(DaemonMaster.class,"DaemonMaster.restartingDaemon", record._name ));
			    record._thread = new Thread( this, record._runnable, record._name );
			    record._thread.setPriority( record._priority );
			    record._thread.start();
			}
			record = record._next;
		    }

		    // Go to sleep and recheck in a minute.
		    wait( CHECK_EVERY );
		}
	    }
	} catch ( Throwable except ) {
	    JRun.logger.logError( except );
	}
    }


    /**
     * This class is used internally to keep track of registered
     * threads. It is arranged in a single-linked list.
     */
    private static class DaemonRecord
    {

	/**
	 * The runnable used to create this thread.
	 */
	final Runnable _runnable;

	/**
	 * The thread name.
	 */
	final String _name;

	/**
	 * The intended thread priority of the associated thread.
	 */
	final int _priority;

	/**
	 * The currently-known daemon thread.
	 */
	Thread _thread;

	/**
	 * The next record, or null if no more records.
	 */
	DaemonRecord _next;


	/**
	 * Create a new daemon record. Only one daemon record for each
	 * runnable can exist. The unigness is not enforced by this
	 * class but by the {@link DaemonMaster}.
	 */
	DaemonRecord( Runnable runnable, String name, int priority, Thread thread, DaemonRecord next )
	{
	    _name = name;
	    _runnable = runnable;
	    _priority = priority;
	    _thread = thread;
	    _next = next;
	}

    }
}
