/*
 * Declares the adapter's RMI settings (port, server and client socket factory classes),
 * registration of peer listeners, and a count of the known peers.
 */
package solberel.cluster;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface ClusterableServiceAdapterMBean extends ConfigurableServicePartitionMBean {

    public void addPeerListener(PeerListener listener);

    public void setPort(int n);

    public int getPort();

    public void setServerSocketFactoryClass(String n);

    public String getServerSocketFactoryClass();

    public void setClientSocketFactoryClass(String n);

    public String getClientSocketFactory();

    public int numPeers();
}
