/*
 * Declares the cluster deployer's management operations: deploying, redeploying and undeploying
 * archives by URL, asking whether a URL is deployed, and listing what is. It also declares
 * reaching the deployer services of the other servers, and the context root, deploy directory, hot
 * deploy and poll frequency settings.
 */
package solberel.cluster;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import jrun.deployment.DeploymentException;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface ClusterDeployerServiceMBean extends ConfigurableServicePartitionMBean {

    public void deploy(URL url) throws DeploymentException;

    public void redeploy(URL url) throws DeploymentException;

    public void undeploy(URL url) throws DeploymentException;

    public boolean isDeployed(URL url);

    public List getDeployed();

    /**
     * Reaching the other servers' deployers may fail with naming or RMI errors, so both are
     * declared here.
     */
    public Iterator getDeployerServices() throws NamingException, RemoteException;

    public String getContextRoot();

    public void setContextRoot(String contextRoot);

    public String getDeployDirectory();

    public void setDeployDirectory(String deployDirectory);

    public boolean isHotDeploy();

    public void setHotDeploy(boolean hotDeploy);

    public long getPollFrequency();

    public void setPollFrequency(long seconds);
}
