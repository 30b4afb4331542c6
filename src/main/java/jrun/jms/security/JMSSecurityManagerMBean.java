/*
 * Management interface of the JMS security manager, adding nothing to ServiceMBean.
 */
package jrun.jms.security;

import solberel.kernel.ServiceMBean;

public interface JMSSecurityManagerMBean extends ServiceMBean
{
}
