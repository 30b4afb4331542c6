package jrun.ejb.interceptors;

import jrun.ejb.InterceptorMBean;

/**
 * Management interface; the interceptor declares its OBJECT_NAME itself.
 */
public interface TransactionInterceptorMBean extends InterceptorMBean
{
}
