package solberel.kernel.agents;

import javax.management.ObjectName;

import solberel.kernel.ServiceMBean;

/**
 * Remote administration of a running server: the command line and the launcher reach the MBean
 * server through it.
 */
public interface JRunAdminServiceMBean extends ServiceMBean {

    /**
     * Runs any operation of any MBean of the running server, with the same arguments as
     * MBeanServer.invoke.
     */
    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
        throws Exception;

    public long getTotalMemory();

    public long getFreeMemory();
}
