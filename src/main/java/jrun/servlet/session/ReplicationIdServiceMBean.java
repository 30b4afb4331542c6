/*
 * Management interface for the replication id service, adding nothing beyond the inherited
 * members.
 */
package jrun.servlet.session;

import solberel.cluster.ClusterableServiceAdapterMBean;

public interface ReplicationIdServiceMBean
	extends ClusterableServiceAdapterMBean
{
  
}
