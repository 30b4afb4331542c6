package solberel.watcher;

import java.io.File;

/**
 * Told by a Watcher about the files that appear, change or disappear in its directories.
 */
public interface Listener {
	public void fileAddedEvent(File file);

	public void fileChangedEvent(File file);

	public void fileRemovedEvent(File file);
}
