package jrun.deployment;

import java.net.URL;
import java.rmi.RemoteException;

import solberel.cluster.ClusterableService;

/**
 * The remote interface for the deployment service.
 *
 */
public interface DeployerServiceRemote extends ClusterableService {
    /**
     * @param moduleURL refer to the URL of the deployment archive.
     *
     * @exception DeploymentException Thrown if a low level error occurs.
     */
    public void deploy(URL moduleURL)
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * isDeployed(...) - a method to determine whether or not the specified
     * deployment archive has been deployed.
     *
     * @param moduleURL refer to the URL of the deployment archive.
     *
     * @return A boolean value indicating whether the specified deployment
     * archive has been deployed. True indicates that it has and False
     * indicates that it has not.
     *
     * @exception DeploymentException if an error occurs
     *
     */
    public boolean isDeployed(URL moduleURL)
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * isStartupDeployComplete()
     * returns a boolean indicating that all initial deployments have completed.
     */
    public boolean isStartupDeployComplete()
            throws java.rmi.RemoteException;

    /**
     * @param moduleURL refer to the URL of the deployment archive.
     *
     * @exception DeploymentException Thrown if a low level error occurs.
     */
    public void undeploy(URL moduleURL)
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * @param moduleURL refer to the URL of the deployment archive.
     *
     * @exception DeploymentException Thrown if a low level error occurs.
     */
    public void redeploy(URL moduleURL)
            throws DeploymentException, java.rmi.RemoteException;
}
