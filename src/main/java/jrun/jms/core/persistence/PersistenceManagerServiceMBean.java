/*
 * Management interface of the persistence manager service, adding nothing to ServiceMBean.
 */
package jrun.jms.core.persistence;

import solberel.kernel.ServiceMBean;

public interface PersistenceManagerServiceMBean extends ServiceMBean
{
}
