/*
 * Static entry point that, on first start, sets JVM-wide system properties choosing the ORB class,
 * RMI-IIOP delegates, socket factory and an interceptor initializer, then loads a delegate by
 * class name and forwards most calls to it. The delegate and the public orb field are shared
 * static state for the whole JVM. start must run first for every call that uses the delegate
 * without a null check.
 */
package solberel.iiop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.Set;

import javax.rmi.PortableRemoteObject;

import solberel.rmi.RemoteInvocationHandler;

import org.omg.CORBA.ORB;

public class ORBManager
{
    private static ORBManagerDelegate delegate;

    public static ORB orb;

    /**
     * Synchronized with a null check so the properties are set and the delegate created at most
     * once, even under concurrent start calls; the properties are set before the delegate class is
     * loaded.
     */
    private static synchronized void initDelegate() {
        if (delegate == null) {
            System.setProperty("org.omg.CORBA.ORBClass",
                "solberel.iiop.POAEJBORB");
            System.setProperty("org.omg.CORBA.ORBSingletonClass",
                "com.sun.corba.ee.internal.corba.ORBSingleton");
            System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass",
                "solberel.iiop.ProxyPortableRemoteObjectDelegate");
            System.setProperty("javax.rmi.CORBA.UtilClass",
                "solberel.iiop.ProxyUtilDelegate");
            System.setProperty("com.sun.CORBA.connection.ORBSocketFactoryClass",
                "solberel.iiop.IIOPSSLSocketFactory");
            System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.solberel.iiop.J2EEInitializer",
                "");

            try {
                delegate = (ORBManagerDelegate)
                  Class.forName("solberel.iiop.ORBManagerDelegateImpl").newInstance();
            } catch (ClassNotFoundException e) {
                // A missing implementation class surfaces as an Error rather than a checked
                // exception.
                throw new NoClassDefFoundError(e.getMessage());
            } catch (InstantiationException nope) {
            } catch (IllegalAccessException nope) {
            }
        }
    }

    public static void start(int port) throws Exception {
        initDelegate();

        delegate.start(port);
    }

    public static void destroy() {
        if (delegate != null) {
            delegate.destroy();
        }
    }

    /**
     * Precondition: start has created the delegate; unlike isLocal there is no null guard here.
     */
    public static boolean isEJBPOA(Object id) {
        return delegate.isEJBPOA(id);
    }

    public static boolean isLocal(org.omg.CORBA.Object effective_target) {
        if (delegate != null) {
            return delegate.isLocal(effective_target);
        } else {
            return false;
        }
    }

    /**
     * With a delegate, the public orb field is refreshed from it on every call; without one, a
     * default ORB is created once by ORB.init and cached.
     */
    public static synchronized org.omg.CORBA.ORB getORB() {
        if (delegate != null) {
            orb = delegate.getORB();
        } else {
            if (orb == null) orb = ORB.init((String[])null, null);
        }

        return orb;
    }

    /**
     * Get an IIOP RMI/IIOP stub for a Proxy.
     */
    public static Object getIIOPStub(Object obj) {
        // obj must be a java.lang.reflect Proxy whose handler is a RemoteInvocationHandler;
        // anything else throws here.
        InvocationHandler ih = Proxy.getInvocationHandler(obj);
        RemoteInvocationHandler cihi = (RemoteInvocationHandler)ih;
        // Uses the first entry of the handler's server list, so an empty list throws
        // IndexOutOfBoundsException.
        Object stub = cihi.getAvailableServers().get(0); // first available server

        // If narrowing fails with ClassCastException, the original proxy is returned, not the
        // stub.
        try {
            obj = PortableRemoteObject.narrow(stub, solberel.iiop.RMIIIOPProxy.class);
        } catch (ClassCastException cce) {
        }

        return obj;
    }

    /**
     * Unbind, bind and rebind do nothing before start instead of failing.
     */
    public static void unbindIIOPObject(String name) throws Exception {
        if (delegate != null) {
            delegate.unbindIIOPObject(name);
        }
    }

    public static void bindIIOPReference(String name, Object obj) throws Exception {
        if (delegate != null) {
            delegate.bindIIOPReference(name, obj);
        }
    }

    public static void rebindIIOPReference(String name, Object obj) throws Exception {
        if (delegate != null) {
            delegate.rebindIIOPReference(name, obj);
        }
    }

    /**
     * Like isEJBPOA, this and the next two methods require the delegate to exist.
     */
    public static Object getIIOPReference(String name) throws Exception {
        return delegate.getIIOPReference(name);
    }

    public static Set getIORDescriptors(byte[] object_id) {
        return delegate.getIORDescriptors(object_id);
    }

    public static Object createIIOPEJBReference(String name, Remote remote) throws Exception {
        return delegate.createIIOPEJBReference(name, remote);
    }
}
