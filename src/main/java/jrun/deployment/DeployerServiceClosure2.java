/*
 * Unchecked exception with a message that keeps the IOException it wraps for getRootCause; it is
 * not passed to the superclass, so getCause returns null.
 */
package jrun.deployment;

import java.io.IOException;

class DeployerServiceClosure2
    extends RuntimeException
{
    private final IOException ioe;
    private final DeployerService deployerService;

    DeployerServiceClosure2(DeployerService deployerService, IOException ioe, String message)
    {
        super(message);
        this.deployerService = deployerService;
        this.ioe = ioe;
    }

    public Throwable getRootCause()
    {
        return ioe;
    }
}
