package solberel.kernel.agents;

import java.io.IOException;
import java.util.Iterator;

import javax.management.ObjectName;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.server.ServerInfo;
import solberel.xml.MetaDataException;

/**
 * The administration agent of a server. Bound in JNDI, it lets the command line and the launcher
 * call the MBeans of a running server; without a running server it reads and writes the service
 * attributes of a server's SERVER-INF/jrun.xml.
 */
public class JRunAdminService extends ServiceAdapter implements JRunAdminServiceMBean {

    /**
     * Calls an operation of an MBean of this server.
     */
    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
        throws Exception {
        return server.invoke(name, operation, params, signature);
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Returns the text of an attribute of a service in the server's descriptor, or null when the
     * service or the attribute is not there.
     */
    public String getOfflineServiceProperty(String serverName, String serviceName, String attributeName)
        throws IOException, MetaDataException {
        // ServerInfo reads the named server's descriptor, so this works without that server
        // running.
        ServiceMetaData service = findService(new ServerInfo(serverName).getMetaData().getServices(), serviceName);
        AttributeMetaData attribute = findAttribute(service, attributeName);
        // A missing service and a missing attribute both give null, so callers cannot tell them
        // apart.
        return attribute == null ? null : attribute.getText();
    }

    /**
     * Sets the text of an attribute of a service in the server's descriptor, adding the attribute
     * when it is missing, and saves the descriptor. A missing service is left alone.
     */
    public void setOfflineServiceProperty(String serverName, String serviceName, String attributeName, String value)
        throws IOException, MetaDataException {
        ServerInfo info = new ServerInfo(serverName);
        ServiceMetaData service = findService(info.getMetaData().getServices(), serviceName);
        // With no such service, nothing is saved and the descriptor file stays as it was.
        if (service == null) {
            return;
        }
        AttributeMetaData attribute = findAttribute(service, attributeName);
        if (attribute != null) {
            attribute.setText(value);
        } else {
            // The new attribute is built with the service as its parent and not kept here, so
            // building it is what puts it in the service before the save below.
            new AttributeMetaData(service, attributeName, null, value);
        }
        // The descriptor is saved only after a change, so a failed lookup never rewrites the file.
        info.saveMetaData();
    }

    /**
     * Searches the services and their nested services for the name.
     */
    private static ServiceMetaData findService(Iterator services, String serviceName) {
        // Depth-first: a service is checked before its nested services, and the first match wins.
        // A null iterator counts as no services.
        while (services != null && services.hasNext()) {
            ServiceMetaData service = (ServiceMetaData)services.next();
            // serviceName must not be null; a service with a null name never matches.
            if (serviceName.equals(service.getName())) {
                return service;
            }
            ServiceMetaData nested = null;
            try {
                // A service without nested services may throw NullPointerException here, which is
                // taken to mean none.
                nested = findService(service.getServices(), serviceName);
            } catch (NullPointerException noNestedServices) {
            }
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private static AttributeMetaData findAttribute(ServiceMetaData service, String attributeName) {
        if (service == null) {
            return null;
        }
        try {
            // A service without attributes may throw NullPointerException, which reads as a
            // missing attribute.
            return service.getAttributeByName(attributeName);
        } catch (NullPointerException noAttributes) {
            return null;
        }
    }
}
