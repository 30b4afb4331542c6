/*
 * Deployment failure for a missing file that keeps the file name. Its toString text comes from
 * RB.getString rather than from getMessage.
 */
package jrun.deployment;

import solberel.util.RB;
import solberel.util.Translatable;

/** Indicates that a DeploymentFileNotFound exception has occurred.
 *
 *
 */
public class DeploymentFileNotFoundException
        extends DeploymentException
        implements Translatable {
    String fileName;

    public String getFileName() {
        return this.fileName;
    }

    /**
     * The name is not added to the inherited messages, so getMessage returns an empty string.
     */
    public DeploymentFileNotFoundException(String file) {
        this.fileName = file;
    }

    public String toString() {
        return RB.getString(this);
    }
}
