package jrun.deployment;

/**
 * This exception indicates that a deployed application is not valid.
 *
 */
public class DeploymentInValidApplicationException
        extends DeploymentException {
    public DeploymentInValidApplicationException(String msg) {
        super(msg);
    }
}
