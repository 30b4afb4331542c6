/*
 * Polls a set of directories and reports files that appear, change or disappear to registered
 * listeners. Each run does one scan through checkWatchedDirectories and then reschedules itself
 * pollFrequency seconds later, even if the scan throws. start schedules the first run at once and
 * stop unschedules it. Each directory keeps a map from file to the last-modified time seen at the
 * previous scan, so the first scan reports every file the filter accepts as added.
 */
package solberel.watcher;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceException;
import solberel.util.RB;

public class Watcher extends ServiceAdapter implements Runnable, WatcherMBean {

	private long pollFrequency = 10;
	private List listeners = new ArrayList();
	private List directories = new ArrayList();
	/**
	 * Maps each watched directory to its own map of File to the Long last-modified time recorded
	 * at the previous scan.
	 */
	private Map directoryMap = new HashMap();
	private FilenameFilter filenameFilter;

	public Watcher(FilenameFilter filenameFilter) {
		this.filenameFilter = filenameFilter;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Creates a missing directory, stores its canonical form, and logs rather than throws when
	 * creation or resolution fails.
	 */
	public void addWatchedDirectory(String watchedDirectory) {
		try {
			File file = new File(watchedDirectory);
			if (!file.exists()) {
				file.mkdirs();
			}
			if (file.exists() && file.isDirectory()) {
				directories.add(file.getCanonicalFile());
				String message =
					RB.getString(this, "Watcher.Watching", watchedDirectory);
				getLogger().logInfo(message);
			} else {
				String message =
					RB.getString(this, "Watcher.WatchFailed", watchedDirectory);
				getLogger().logError(message);
			}
		} catch (IOException ioException) {
			String message =
				RB.getString(this, "Watcher.WatchFailed", watchedDirectory);
			getLogger().logError(message, ioException);
		}

	}

	public void checkWatchedDirectories() {
		File directory;
		Iterator directoryIterator = directories.iterator();
		while (directoryIterator.hasNext()) {
			directory = (File) directoryIterator.next();
			Map contents = (Map) directoryMap.get(directory);
			// A directory seen for the first time gets an empty map, so the removal check is
			// skipped and every listed file counts as new.
			if (contents == null) {
				contents = new HashMap();
				directoryMap.put(directory, contents);
			} else {
				Iterator contentsIterator = contents.keySet().iterator();
				while (contentsIterator.hasNext()) {
					File file = (File) contentsIterator.next();
					if (!file.exists()) {
						fireFileRemovedEvent(file);
						// Removing through the iterator avoids a ConcurrentModificationException
						// on the map being walked.
						contentsIterator.remove();
					}
				}
			}
			File files[] = directory.listFiles(filenameFilter);
			// the directory may have been deleted or become unreadable
			if (files == null) {
				// Removals found above are still reported, and the stored map is kept for the next
				// scan.
				continue;
			}
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!directory.equals(file)) {
					if (!contents.containsKey(file)) {
						fireFileAddedEvent(file);
					} else {
						Long oldLastModified = (Long) contents.get(file);
						// Only a forward move counts: stored 1000 and now 2000 fires a change,
						// while an older timestamp fires nothing.
						if (oldLastModified < file.lastModified()) {
							fireFileChangedEvent(file);
						}
					}
					contents.put(file, new Long(file.lastModified()));
				}
			}
		}
	}

	private void fireFileAddedEvent(File file) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			Listener listener = (Listener) iterator.next();
			listener.fileAddedEvent(file);
		}
	}

	private void fireFileChangedEvent(File file) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			Listener listener = (Listener) iterator.next();
			listener.fileChangedEvent(file);
		}
	}

	private void fireFileRemovedEvent(File file) {
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			Listener listener = (Listener) iterator.next();
			listener.fileRemovedEvent(file);
		}
	}

	public long getPollFrequency() {
		return pollFrequency;
	}

	/** 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			checkWatchedDirectories();
		} finally {
			// Runs in finally so a listener exception still leads to the next poll being
			// scheduled; a scheduling failure is only logged.
			try {
				// Converts seconds to milliseconds: the default of 10 gives a 10000 ms delay.
				scheduleRunnable(this, pollFrequency * 1000);
			} catch (Exception exception) {
				String message = RB.getString(this, "Watcher.ScheduleFailed");
				getLogger().logError(message, exception);
			}
		}
	}

	public void setPollFrequency(long seconds) {
		// Zero or negative values are clamped to one second.
		if (seconds <= 0) {
			seconds = 1;
		}
		pollFrequency = seconds;
	}

	public void start() throws Exception {
		try {
			scheduleRunnable(this, 0);
		} catch (Exception exception) {
			String message = RB.getString(this, "Watcher.ScheduleFailed");
			getLogger().logError(message, exception);
		}
	}

	public void stop() throws Exception {
		try {
			unscheduleRunnable(this);
		} catch (ServiceException serviceException) {
			// Ignore
		} catch (Exception exception) {
			String message = RB.getString(this, "Watcher.UnscheduleFailed");
			getLogger().logError(message, exception);
		}
	}
}
