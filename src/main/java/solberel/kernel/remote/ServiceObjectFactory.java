/*
 * Rebuilds a service from the addresses a ServiceReference carries. If the reference was made in
 * this virtual machine, the MBean server hands back the service object. Otherwise the serialized
 * invoker stub is read back and wrapped in a dynamic proxy over the service's public interfaces
 * that can be loaded here. Each proxy call is sent to the server's invoker with the object name,
 * the method name and the parameter type names.
 */
package solberel.kernel.remote;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import solberel.kernel.JRun;

/**
 * Turns a {@link ServiceReference} back into the service: the object itself in the server's own
 * virtual machine, else a proxy calling it through the server's invoker.
 */
public class ServiceObjectFactory implements ObjectFactory {

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
        throws Exception {
        // Anything other than a ServiceReference gives null, which JNDI takes to mean this factory
        // does not handle the object.
        if (!(obj instanceof ServiceReference)) {
            return null;
        }
        ServiceReference ref = (ServiceReference)obj;
        final String objectName = ref.getString(ServiceReference.OBJECT_NAME);

        // The virtual machine ids must match as text. A null JRun.server means no server runs
        // here, so the proxy path is taken.
        if (JRun.server != null && JRun.getVMID().toString().equals(ref.getString(ServiceReference.VMID))) {
            return JRun.server.invoke(new ObjectName(objectName), "getJRunService", null, null);
        }

        ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream((byte[])ref.get(ServiceReference.STUB).getContent()));
        final RemoteServiceInvoker invoker = (RemoteServiceInvoker)in.readObject();
        in.close();

        // Falls back to this class's loader when the thread has no context loader, so the class
        // lookups and the proxy still have a loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServiceObjectFactory.class.getClassLoader();
        }
        ArrayList interfaces = new ArrayList();
        StringTokenizer st = new StringTokenizer(ref.getString(ServiceReference.INTERFACES), ",");
        while (st.hasMoreTokens()) {
            try {
                Class c = Class.forName(st.nextToken(), false, loader);
                // Interfaces that cannot be loaded here are dropped, as are non-public ones and
                // repeats, so the proxy implements only what this side can see.
                if (Modifier.isPublic(c.getModifiers()) && !interfaces.contains(c)) {
                    interfaces.add(c);
                }
            } catch (ClassNotFoundException notHere) {
            }
        }

        return Proxy.newProxyInstance(loader, (Class[])interfaces.toArray(new Class[interfaces.size()]),
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // equals compares proxy identity and hashCode comes from the object name. The
                    // remaining Object method a proxy passes on, toString, returns the object
                    // name.
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("equals")) {
                            return Boolean.valueOf(proxy == args[0]);
                        }
                        if (method.getName().equals("hashCode")) {
                            return new Integer(objectName.hashCode());
                        }
                        return objectName;
                    }
                    Class[] params = method.getParameterTypes();
                    // Type names come from Class.getName, for example int gives "int" and String
                    // gives "java.lang.String". The invoker turns them back into classes to find
                    // the method.
                    String[] types = new String[params.length];
                    for (int i = 0; i < params.length; i++) {
                        types[i] = params[i].getName();
                    }
                    return invoker.invoke(objectName, method.getName(), types, args);
                }
            });
    }
}
