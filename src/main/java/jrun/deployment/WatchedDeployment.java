package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import jrun.j2ee.J2EEModuleFactory;

/**
 * Abstract class for deployed URLS, which may have an internal state needed to
 * see if it changes (for example, open modules). Each deployed module should
 * map to an entry in the watched file.
 *
 */
abstract class WatchedDeployment {
    // URL to a whole file
    private URL url;

    // List of J2EEModules associated (if any)
    private Collection modules;

    // Temp file associated if there is one
    private File tempFile;

    // The factory used to create this instance
    private J2EEModuleFactory factory;

    //--------------------------------------------------------------------------
    //  Constructor
    //--------------------------------------------------------------------------

    public WatchedDeployment(URL url, Collection modules, J2EEModuleFactory factory, File tempFile) {
        // modules and tempFile may be null; the accessors return them as they are.
        this.url = url;
        this.modules = modules;
        this.factory = factory;
        this.tempFile = tempFile;
    }

    //--------------------------------------------------------------------------
    //  Accessor Methods
    //--------------------------------------------------------------------------

    /** @return	Factory used to create this module */
    public J2EEModuleFactory getFactory() {
        return this.factory;
    }

    /**
     * True when the deployment should be reloaded because its content changed or disappeared.
     */
    public abstract boolean changed() throws IOException;

    public abstract boolean exists() throws IOException;

    /** @return the file that a directory is expanded into, if needed */
    public File getTempFile() {
        return this.tempFile;
    }

    /** @return the url that defined this deployed artifact */
    public URL getURL() {
        return this.url;
    }

    /** @return an iterator over the associated modules, or null if there are none */
    public Iterator getJ2EEModules() {
        // Callers must check for null, since no modules gives null, not an empty iterator.
        return modules == null ? null : modules.iterator();
    }

    /**
     * Hashes the URL text, matching the subclasses' equals, which compare toString(), which is the
     * URL text.
     */
    public int hashCode() {
        return url.toString().hashCode();
    }

    //--------------------------------------------------------------------------
    //  Member Functions
    //--------------------------------------------------------------------------

    public String toString() {
        return url.toString();
    }

}
