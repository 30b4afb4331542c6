package jrun.ejb;

import solberel.kernel.ServiceMBean;

/**
 * Management view of an interceptor: its container and its neighbours in the chain.
 */
public interface InterceptorMBean extends ServiceMBean {

    public String getContainerName();

    /**
     * Neighbours are reported by name, not by reference.
     */
    public String getNextInterceptorName();

    public String getPreviousInterceptorName();
}
