package jrun.naming;

import solberel.kernel.ServiceMBean;

/**
 * The management interface for the NamingNetworkService class.
 * It of course inherits all the methods of solberel.kernel.ServiceMBean.
 */
public interface NamingNetworkServiceMBean extends ServiceMBean {
}
