/*
 * Unchecked exception with a message that keeps the MalformedURLException it wraps for
 * getRootCause; it is not passed to the superclass, so getCause returns null.
 */
package jrun.deployment;

import java.net.MalformedURLException;

class DeployerServiceClosure
    extends RuntimeException
{
    private final MalformedURLException mue;
    private final DeployerService deployerService;

    DeployerServiceClosure(DeployerService deployerService, MalformedURLException mue, String message)
    {
        super(message);
        this.deployerService = deployerService;
        this.mue = mue;
    }

    public Throwable getRootCause()
    {
        return mue;
    }
}
