/*
 * Management interface that adds nothing to the clusterable service adapter interface it extends.
 */
package jrun.servlet.session;

import solberel.cluster.ClusterableServiceAdapterMBean;

public interface SessionReplicationServiceMBean extends ClusterableServiceAdapterMBean {
}
