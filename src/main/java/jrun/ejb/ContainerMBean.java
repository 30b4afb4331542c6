package jrun.ejb;

import jrun.j2ee.J2EEModuleMBean;

/**
 * Management view of a container: its chain of interceptors.
 */
public interface ContainerMBean extends J2EEModuleMBean {

    /**
     * Any failure to add the interceptor is thrown to the caller.
     */
    public void addInterceptor(String name) throws Exception;

    public String getFirstInterceptorClass();
}
