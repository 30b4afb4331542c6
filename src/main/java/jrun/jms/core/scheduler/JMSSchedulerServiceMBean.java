/*
 * Management interface of the scheduler service, declaring nothing beyond ServiceMBean.
 */
package jrun.jms.core.scheduler;

import solberel.kernel.ServiceMBean;

public interface JMSSchedulerServiceMBean extends ServiceMBean
{
}
