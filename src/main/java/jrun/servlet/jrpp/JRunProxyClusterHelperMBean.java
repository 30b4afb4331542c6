/*
 * Management interface that adds only a name constant to ClusterableServiceAdapterMBean.
 */
package jrun.servlet.jrpp;

import solberel.cluster.ClusterableServiceAdapterMBean;

public interface JRunProxyClusterHelperMBean extends ClusterableServiceAdapterMBean {
  public static final String OBJECT_NAME = "JRunProxyClusterHelperMBean";
}
