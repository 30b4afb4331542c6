/*
 * MBean interface adding only OBJECT_NAME to InterceptorMBean.
 */
package jrun.ejb.interceptors;

import jrun.ejb.InterceptorMBean;

public interface EJBSecurityInterceptorMBean extends InterceptorMBean
{
    public static final String OBJECT_NAME = "EJBSecurityInterceptor";
}
