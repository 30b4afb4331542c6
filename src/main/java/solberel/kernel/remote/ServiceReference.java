/*
 * Builds the JNDI reference for a service. It holds string addresses for the service's MBean
 * object name, its server name, this virtual machine's id and its interface names, plus the
 * serialized invoker stub as bytes. ServiceObjectFactory is named as the factory that reads these
 * back.
 */
package solberel.kernel.remote;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.management.ObjectName;
import javax.naming.BinaryRefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;

/**
 * The JNDI form of a service. Looked up in the server's own virtual machine it gives the service
 * itself; elsewhere a proxy over the service's interfaces that calls it through the invoker.
 */
public class ServiceReference extends Reference {

    public static final String OBJECT_NAME = "objectName";
    public static final String SERVER_NAME = "serverName";
    public static final String VMID = "vmid";
    public static final String INTERFACES = "interfaces";
    public static final String STUB = "stub";

    public ServiceReference(ServiceAdapter service) throws Exception {
        super(service.getClass().getName(), ServiceObjectFactory.class.getName(), null);
        // The object name has the service's domain and one key, service, set to the service's
        // name, as in domain:service=name.
        add(new StringRefAddr(OBJECT_NAME,
            new ObjectName(service.getDomainName(), "service", service.getName()).toString()));
        add(new StringRefAddr(SERVER_NAME, service.getServerName()));
        add(new StringRefAddr(VMID, JRun.getVMID().toString()));

        StringBuffer interfaces = new StringBuffer();
        ArrayList seen = new ArrayList();
        // Walks the class and each superclass, taking only the interfaces each one declares
        // directly and not their superinterfaces. Repeats are skipped, so the list reads like
        // "A,B" with each name once.
        for (Class c = service.getClass(); c != null; c = c.getSuperclass()) {
            Class[] itfs = c.getInterfaces();
            for (int i = 0; i < itfs.length; i++) {
                if (!seen.contains(itfs[i])) {
                    seen.add(itfs[i]);
                    if (interfaces.length() > 0) {
                        interfaces.append(',');
                    }
                    interfaces.append(itfs[i].getName());
                }
            }
        }
        add(new StringRefAddr(INTERFACES, interfaces.toString()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // getStub exports the single invoker on first use, so every reference made in this virtual
        // machine carries the same stub.
        out.writeObject(ServiceInvoker.getStub());
        out.close();
        add(new BinaryRefAddr(STUB, bytes.toByteArray()));
    }

    /**
     * The text of an address of this reference, or null.
     */
    public String getString(String addrType) {
        // Null when the reference has no address of that type.
        return get(addrType) == null ? null : (String)get(addrType).getContent();
    }
}
