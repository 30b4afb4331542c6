package solberel.watcher;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the Watcher.
 */
public interface WatcherMBean extends ServiceMBean {
	/** Seconds between two checks of the directories. */
	public long getPollFrequency();

	public void setPollFrequency(long seconds);

	public void addWatchedDirectory(String watchedDirectory);

	public void checkWatchedDirectories();
}
