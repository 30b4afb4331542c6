package solberel.kernel;

import java.util.ArrayList;
import java.util.Iterator;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import solberel.util.RB;

/**
 * A <code>ServicePartition</code> object refers to a collection
 * of services grouped together under the same domain.
 *
 */

public abstract class ServicePartition extends ServiceAdapter implements ServicePartitionMBean {

    /** Sorted list of the services. */
    protected ArrayList sortedServices = new ArrayList();

    /** Sorted instances of different type of services. */
    private ArrayList sortedInstances = new ArrayList();

    /**
     * Registers the service under a name built from its domain and name.
     */
    public void addService(ServiceMBean service) throws Exception {
        addService(service, null);
    }
    
    public void addService(ServiceMBean service, ObjectName serviceName) throws Exception {

        // Get the domain of this service
        String dn = getDomainName();
        // The default domain contributes no prefix, so a child of "DefaultDomain" named "web" gets
        // domain "web", while under "jrun" it gets "jrun.web".
        if (dn.equals("DefaultDomain"))
            dn = "";
        else
            dn += ".";
        dn += getName();

        // Configure the domain
        service.setDomainName(dn);
        service.setParentService(this);

        // Register the service with the MBean server
        ObjectInstance instance = null;
        if(serviceName == null) {
            try {
                // The ObjectName constructor throws NullPointerException when the service has no
                // name; that is reported as a missing-name ServiceException.
                serviceName = new ObjectName(service.getDomainName(), "service", service.getName());
            }
            catch(NullPointerException ne) {
                throw new ServiceException(RB.getString(ServicePartition.class, "ServicePartition.noName"), ne);
            }
        }
            
        // Registration happens before either list is updated, so a failed registration leaves both
        // lists unchanged.
        instance = server.registerMBean(service, serviceName);

    
        // Record the ObjectInstance in the sorted list
        sortedServices.add(instance.getObjectName());
        // Record the service in the sorted instance list
        sortedInstances.add(service);

    }

    public void removeService(ServiceMBean service) throws Exception {

        // Both lists are appended together, so walking them in step pairs each service with its
        // registered name.
        Iterator services = getServices();
        Iterator names = iterator();
        // Find the service
        while (services.hasNext()) {
            ServiceMBean aService = (ServiceMBean)services.next();
            ObjectName objName = (ObjectName)names.next();
            // Matches by identity, not equals; only the first matching entry is removed.
            if (aService == service) {
                // Unregister
                if (server.isRegistered(objName))
                    server.unregisterMBean(objName);
                // Undo record
                sortedServices.remove(objName);
                sortedInstances.remove(service);
                break;
            }
        }
    }

    /**
     * Same walk as the identity form, but matches on the registered ObjectName.
     */
    public void removeService(ObjectName objectName) throws Exception {

        Iterator services = getServices();
        Iterator names = iterator();
        // Find the service
        while (services.hasNext()) {
            ServiceMBean aService = (ServiceMBean)services.next();
            ObjectName objName = (ObjectName)names.next();
            if (objName.equals(objectName)) {
                // Unregister
                if (server.isRegistered(objName))
                    server.unregisterMBean(objName);
                // Undo record
                sortedServices.remove(objName);
                sortedInstances.remove(aService);
                break;
            }
        }
    }


    public Iterator iterator() {
        return sortedServices.iterator();
    }

    public Iterator getServices () {
        return sortedInstances.iterator();
    }

    /**
     * Invoke a method call-chain; stops when a service returns Boolean.FALSE.
     */

    protected void invokeChain(String methodName, Object[] params, String[] types) {
        // Walks services in registration order; an exception from one service is printed and the
        // chain moves on to the next.
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ObjectName objectName = (ObjectName)iterator.next();
            Object invokeNext;
            try {
                invokeNext = invokeMethod(objectName, methodName, params, types);
            }
            catch (Exception ex) {
                ex.printStackTrace(System.err);
                continue;
            }
            // Only an explicit Boolean.FALSE stops the chain; null or any other result continues.
            if (!Boolean.FALSE.equals(invokeNext))
                continue;
            break;
        }
    }

}
