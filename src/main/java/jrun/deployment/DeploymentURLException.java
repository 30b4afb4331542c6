/*
 * Deployment failure tied to a URL string, optionally wrapping a cause. Its toString text comes
 * from RB.getString.
 */
package jrun.deployment;

import solberel.util.RB;
import solberel.util.Translatable;

/** Indicates that a DeploymentURL exception has occurred.
 *
 *
 */
public class DeploymentURLException
        extends DeploymentException
        implements Translatable {
    String url;

    public String getURL() {
        return this.url;
    }

    /**
     * No own messages are stored, so getMessage returns only the cause's localized message. With
     * the other constructor it is empty.
     */
    public DeploymentURLException(String url, Exception rootCause) {
        super(rootCause);
        this.url = url;
    }

    public DeploymentURLException(String file) {
        this.url = file;
    }

    public String toString() {
        return RB.getString(this);
    }
}
