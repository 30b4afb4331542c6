package jrun.deployment;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.cluster.ClusterableServiceAdapterMBean;

/**
 * Management view of the deployer service; the deploy, undeploy and query operations mirror those
 * on DeployerServiceRemote.
 */
public interface DeployerServiceMBean extends
        ClusterableServiceAdapterMBean {
    /**
     * Name under which the service is registered.
     */
    public static final String OBJECT_NAME = "DeployerService";

    /**
     * Adds a directory from which to watch deployment files.  This
     * may be called multiple times.
     *
     * @param  dir  the absolute directory path to watch
     */
    public void addDeployDirectory( String dir )
            throws DeploymentException;

    /**
     * Adds a directory from which to watch deployment files.  This
     * will remove any prior deploy directories first.  Additional
     * entries may be added via addDeployDirectory();
     *
     * @param  dir  the absolute directory path to watch
     */
    public void setDeployDirectory( String dir )
            throws DeploymentException;

    /**
     * Retrieves the list of all currently assigned hot deployment directories.
     *
     * @return specified hot deployment directories.
     */
    public String[] getDeployDirectoryList();

    /**
     * Removes a directory from which to watch deployment files.  This
     * removes any matching directories from prior calls to addDeployDirectory().
     *
     * @param  dir  a directory to stop watching
     */
    public void removeDeployDirectory( String dir )
            throws DeploymentException;

    /**
     * Returns an ArrayList of the ObjectNames of the components deployed from
     * a URL.
     *
     * @param  url  the url of the deployed application.
     */
    public ArrayList getDeployedComponentObjectNames( URL url )
            throws DeploymentException;

    /**
     * Returns an array of URL strings that are deployed.
     *
     * @return  deployed URLs
     */
    public String[] getDeployedURLs();

    /**
     * Returns an array of EAR filenames that are deployed.
     *
     * @return  deployed .ear filenames
     */
    public String[] getEARs();

    /**
     * Returns an array of EJB jar filenames that are deployed.
     *
     * @return  deployed .jar filenames
     */
    public String[] getEJBs();

    /**
     * Returns an array of WAR filenames that are deployed.
     *
     * @return  deployed .war filenames
     */
    public String[] getWARs();

    /**
     * Returns an array of RAR filenames that are deployed.
     *
     * @return  deployed .rar filenames
     */
    public String[] getRARs();

    /**
     * Sets whether to hot deployment should be enabled.
     *
     * @param  enabled  true indicates hot deployment should be enabled.
     * false indicates it should be disabled.
     */
    public void setHotDeploy( boolean enabled );

    /**
     * Returns whether to hot deployment is enabled.
     *
     * @return  true indicates hot deployment is be enabled.
     * false indicates it is disabled.
     */
    public boolean getHotDeploy();

    /**
     * Sets the frequency of looking for deployments.
     *
     * @param  minutes  the interval between hot deployment attempts
     */
    public void setPollFrequency( long minutes );

    /**
     * Returns the frequency of looking for deployments.
     *
     * @return  the interval between hot poll attempts
     */
    public long getPollFrequency();

    /**
     * Returns the temporary directory where files are expanded.
     *
     * @return  the temporary directory path
     */
    public String getTemporaryDirectory();

    /**
     * Sets the temporary directory where files are expanded.
     *
     * @param  dir  the temp directory to use
     */
    public void setTemporaryDirectory( String dir )
            throws IOException;

    /**
     * Deploys a file at the given URL.  This is typically a local file:
     * url, but may be others that support readers.
     *
     * @param  url  URL of a supported deployable file
     */
    public void deploy( URL url )
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * Deploys a file at the given URL, and records the URL so it can be
     * redeployed when this server is restarted.
     *
     * @param  url  URL of a supported deployable file
     */
    public void deployPersistentURL( URL url )
            throws DeploymentException;

    /**
     * Redeploys the file at url.
     *
     * @param   url  url to redeploy
     * @throws  DeploymentException  if an error occurs
     * @throws  java.rmi.RemoteException  if an error occurs
     */
    public void redeploy( URL url )
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * Undeploy the file at the given URL.
     *
     * @param  url  url to undeploy
     */
    public void undeploy( URL url )
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * Undeploy the file at the given URL, and remove it from the recorded
     * URLs.
     *
     * @param  url  url to undeploy
     */
    public void undeployPersistentURL( URL url )
            throws DeploymentException;


    /**
     * For MBean deployment.
     *
     * @param  url  String for URL of a supported deployable file
     */
    public void setUrl( String url )
            throws DeploymentException;

    /**
     * For MBean undeployment.
     *
     * @param  url_s  String for file path of a supported deployable file
     */
    public void setFile( String url_s )
            throws DeploymentException;

    /**
     * Determines if the application identified by the url is deployed or not.
     *
     * @param   url  url to check
     * @return  true if the application is deployed.  false otherwise.
     * @throws  DeploymentException  if an error occurs
     * @throws  java.rmi.RemoteException  if an error occurs
     */
    public boolean isDeployed( URL url )
            throws DeploymentException, java.rmi.RemoteException;

    /**
     * Determines if the URL is from a directory watched for hot-deploys.
     *
     * @param   url  url to check
     * @return  true if the URL is within a watched directory.  otherwise false.
     */
    public boolean inWatchedDirectory( URL url );

    /**
     * Returns whether to store deployed URLs for redeployment.
     *
     * @return  if the deployed URLs should be saved
     */
    public boolean isPersistXML();

    /**
     * Sets whether to store deployed URLs for redeployment.
     *
     * @param  persistXML  if the deployed URLs should be saved
     */
    public void setPersistXML( boolean persistXML );

    /**
     * Returns whether to validate XML deployment files before deployment.
     *
     * @return  true if deployment files should be validated prior to being
     * processed.
     */
    public boolean isValidateXML();

    /**
     * Sets whether to validate XML deployment files before deployment.
     *
     * @param  validateXML  true if deployment files should be validated prior to
     * being processed.
     */
    public void setValidateXML( boolean validateXML );

    /**
     * Returns true if any startup deployment processing has completed
     * @return   true if startup deployment has completed.  otherwise false.
     * @throws java.rmi.RemoteException  if an error occurs
     */
    public boolean isStartupDeployComplete()
            throws java.rmi.RemoteException;
}
