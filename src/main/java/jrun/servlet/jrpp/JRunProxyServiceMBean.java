/*
 * Management attributes of the proxy service: load balancing, sticky sessions, real-path caching
 * and SSL configuration, on top of the network service attributes.
 */
package jrun.servlet.jrpp;

import jrun.servlet.network.NetworkServiceMBean;

public interface JRunProxyServiceMBean
    extends NetworkServiceMBean
{
    void setLoadBalancingAlgorithm(String algorithm);
    String getLoadBalancingAlgorithm();
    void setServerWeight(int weight);
    int getServerWeight();
    void setMapCheck(int time);
    int getMapCheck();
    void setStickySessions(String sticky);
    String getStickySessions();
    /**
     * The SSL store settings are write-only; getSSL reports whether any of them enabled SSL.
     */
    void setKeyStore(String keyStore);
    void setKeyStorePassword(String keyStorePassword);
    void setTrustStore(String trustStore);
    boolean getSSL();
    void setCacheRealPath(boolean cache);
    boolean getCacheRealPath();
}
