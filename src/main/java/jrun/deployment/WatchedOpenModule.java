package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jrun.j2ee.J2EEModuleFactory;

/**
 * A collection of resources to watch for changes.
 * Only resources that are files on the local filesystem should be passed in.
 * Uses a timestamp to check for deployment.
 *
 */
class WatchedOpenModule
        extends WatchedDeployment {
    // The module's root file
    private File file;
    // The set of resources to watch, Mappings between urls (key) and the last
    //  modified stamp of the corresponding resource.
    private Map resourceMap;

    /**
     * Creates a watched module with the passed url, modules, factory and resources.
     * Resources are URLs of local files.
     * @throws IOException if an I/O error occurs
     */
    public WatchedOpenModule(URL url, File file, Collection modules, J2EEModuleFactory factory, Collection reses) throws IOException {
        // Open modules are watched through their resources, so no temp file is kept.
        super(url, modules, factory, null);
        this.file = file;
        // No resources means an empty map, so changed() always returns false.
        if (reses == null)
            reses = new ArrayList();
        initResourceMap(reses);
    }

    private void initResourceMap(Collection reses) {
        // resource -> lastmodified
        this.resourceMap = new HashMap(2 * reses.size());
        for (Iterator iter = reses.iterator(); iter.hasNext();) {
            URL curURL = (URL) iter.next();
            File file = new File(curURL.getFile());
            // A missing file records 0 here; if it later appears, its timestamp differs and it
            // counts as changed.
            long lastChangedTime = file.lastModified();
            // Duplicate URLs collapse to one entry.
            this.resourceMap.put(curURL, new Long(lastChangedTime));

        }
    }

    /**
     * Determines if any resource has changed since it was loaded, or no longer exists.
     * Uses the last-modified stamp on the resources to identify change.
     */
    public boolean changed() throws IOException {
        boolean changed = false;

        if (this.resourceMap != null) {


            for (Iterator iter = this.resourceMap.entrySet().iterator(); iter.hasNext();) {

                Map.Entry spec = (Map.Entry) iter.next();

                URL curURL = (URL) spec.getKey();
                File file = new File(curURL.getFile());

                // The first missing or changed resource ends the scan.
                if (!file.exists()) {
                    changed = true;
                    break;
                }

                long lastChangedTime = file.lastModified();
                Long prevLastChangedTime = (Long) spec.getValue();

                // Any change in the timestamp counts, including a move backwards.
                if (prevLastChangedTime.longValue() != lastChangedTime) {
                    changed = true;
                    break;
                }

            }
        }

        return changed;
    }

    /**Overrides - identifies the same entities that have the same urls passed
     * in via the suprclass.
     */
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof WatchedOpenModule) {
            WatchedOpenModule f = (WatchedOpenModule) o;
            if (f.toString().equals(this.toString())) {
                result = true;
            }
        }

        return result;
    }

    /** @return true if the file exists, or false otherwise.
     */
    public boolean exists() {
        boolean exists = (new File(this.getURL().getFile())).exists();
        return (exists);
    }

}
