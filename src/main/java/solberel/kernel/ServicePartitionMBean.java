package solberel.kernel;

import java.util.Iterator;

import javax.management.ObjectName;

/**
 * A service that holds child services under its own domain.
 */
public interface ServicePartitionMBean extends ServiceMBean {

    /**
     * Adds a child service to this partition's domain.
     */
    public void addService(ServiceMBean service) throws Exception;

    public void addService(ServiceMBean service, ObjectName serviceName) throws Exception;

    public void removeService(ServiceMBean service) throws Exception;

    /**
     * Iterates the child services this partition holds.
     */
    public Iterator getServices();
}
