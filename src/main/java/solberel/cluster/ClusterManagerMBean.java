/*
 * Declares the cluster manager's settings as getter and setter pairs: enabled flag, unicast peer,
 * manager JAR, policy, log and temporary directories, and cluster domain. It also declares
 * read-only views of the servers in the cluster.
 */
package solberel.cluster;

import java.util.ArrayList;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface ClusterManagerMBean extends ConfigurableServicePartitionMBean {

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public String getUnicastPeer();

    public void setUnicastPeer(String unicastLocator);

    public String getClusterManagerJAR();

    public void setClusterManagerJAR(String clusterManagerJAR);

    public String getPolicy();

    public void setPolicy(String policy);

    public String getLogDirectory();

    public void setLogDirectory(String logLocation);

    public String getTemporaryDirectory();

    public void setTemporaryDirectory(String temporaryDirectory);

    public String getClusterDomain();

    public void setClusterDomain(String clusterDomain);

    /**
     * These three return raw ArrayLists, so this interface does not fix their element types.
     */
    public ArrayList getClusteredServerNames();

    public ArrayList getClusteredHostAddresses();

    public ArrayList getClusteredServersInfo();
}
