/*
 * Deployment failure whose message goes straight into DeploymentException's message list.
 */
package jrun.deployment;

public class AlreadyDeployedException extends DeploymentException {
    public AlreadyDeployedException(String msg) {
        super(msg);
    }
}
