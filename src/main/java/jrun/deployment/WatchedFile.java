package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;

import solberel.util.URLUtil;

/**
 * A deployed file to watch.
 *
 */
class WatchedFile
        extends WatchedDeployment {
    /**
     * Change is tracked on this file, while exists() checks the path from the URL; the two can
     * differ.
     */
    private File file;
    // The last modified time for recording changes
    private long lastChangedTime;

    /**
     * Creates a watched file with the passed url, modules and factory.
     *
     * @throws IOException if the file identifier cannot be read
     */
    public WatchedFile(URL url, File file, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException {
        super(url, modules, factory, tempFile);
        this.file = file;
        // The identifier is taken once here; changed() compares against it and never updates it,
        // so once a change is seen it is reported on every later call.
        this.lastChangedTime = URLUtil.getUniqueFileIdentifier(this.file);
    }

    //==========================================================================
    //  Member Functions
    //==========================================================================

    /**
     * Determines if this file has changed since it was loaded, or no longer exists.
     */
    public boolean changed() throws IOException {
        boolean changed = false;

        // A missing file counts as changed so the deployment gets handled again.
        if (!this.file.exists())
            changed = true;
        else {
            long newChangedTime = URLUtil.getUniqueFileIdentifier(this.file);

            if (this.lastChangedTime != newChangedTime)
                changed = true;
        }

        return changed;
    }

    /**Overrides - identifies the same entities that have the same urls passed
     * in via the suprclass.
     */
    public boolean equals(Object o) {
        boolean result = false;

        // Only another WatchedFile with the same URL text is equal; a WatchedOpenModule for the
        // same URL is not.
        if (o instanceof WatchedFile) {
            WatchedFile f = (WatchedFile) o;
            if (f.toString().equals(this.toString())) {
                result = true;
            }

        }
        return result;
    }

    /** @return true if the file exists, or false otherwise.
     */
    public boolean exists() {
        // URL.getFile() keeps percent-escapes, so a path with encoded characters may not be found.
        boolean exists = (new File(this.getURL().getFile())).exists();
        return (exists);
    }

}
