package solberel.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import solberel.cluster.ClusterableServiceAdapter;

/**
 * The one exported object of a server through which remote invocations
 * reach their invokers. An invocation names its system: 1 is a call on an
 * enterprise bean, handed to the remote EJB invoker with the container
 * named by the subsystem; 2 is a call on a bean container (the stateful
 * session replication); any other is a call on the broker itself. The
 * invokers are loaded by class name, as the EJB container may not be
 * installed.
 */
public class RMIBroker extends ClusterableServiceAdapter implements RMIBrokerRemote {

    /** The invoker classes, by system. */
    private static final String[] INVOKERS = { null, "jrun.ejb.invocation.RemoteInvocationProxyImpl" };

    /** The client thread of the remote invocation the current thread runs. */
    private static ThreadLocal clientThread = new ThreadLocal();

    /**
     * One slot per invoker class, filled on first use by getInvoker.
     */
    private Object[] invokers = new Object[INVOKERS.length];

    /**
     * Returns the client thread hash code of the remote invocation that the
     * current thread serves, or null outside a remote invocation.
     */
    public static Integer getClientThreadHashCode() {
        return (Integer)clientThread.get();
    }

    /**
     * Synchronized, so concurrent first calls make one invoker per system. Only system 1 has a
     * class: 0 fails as a RemoteException, and any index past the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized Object getInvoker(int system) throws RemoteException {
        if (invokers[system] == null) {
            try {
                invokers[system] = Class.forName(INVOKERS[system]).newInstance();
            }
            catch (Exception e) {
                throw new RemoteException(INVOKERS[system], e);
            }
        }
        return invokers[system];
    }

    public Invocation invoke(Invocation inv) throws RemoteException {
        if (inv.getSystem() != 1 && inv.getSystem() != 2) {
            return super.invoke(inv);
        }
        addServersToClients(inv);
        // Kept so that a nested remote call on this thread gets the outer call's value back in the
        // finally.
        Integer previous = getClientThreadHashCode();
        clientThread.set(new Integer(inv.getClientInvocationThread()));
        try {
            // Both systems go through invoker 1; system 2 reaches its container through it.
            Object invoker = getInvoker(1);
            if (inv.getSystem() == 1) {
                inv = (Invocation)call(invoker, "invoke", new Object[] { inv, inv.getSubsystem() });
            }
            else if (!((Boolean)call(inv, "isDiscovery", new Object[0])).booleanValue()) {
                Object container = call(invoker, "findContainer", new Object[] { inv.getSubsystem() });
                call(container, "clusterState", new Object[] { inv });
            }
            // Drops the unmarshalled arguments before the reply; the marshalled ones stay, as
            // Invocation.setArgs describes.
            inv.setArgs(null);
        }
        catch (Throwable t) {
            // Every failure, a missing method included, goes back inside the reply rather than as
            // a RemoteException.
            inv.setThrowable(t);
        }
        finally {
            clientThread.set(previous);
        }
        return inv;
    }

    /**
     * Calls the public method of the given name and argument count on the
     * target, and unwraps what it throws.
     */
    private static Object call(Object target, String name, Object[] args) throws Throwable {
        // getMethods has no fixed order, so the target must have only one public method of that
        // name and argument count.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) &&
                methods[i].getParameterTypes().length == args.length) {
                try {
                    return methods[i].invoke(target, args);
                }
                catch (InvocationTargetException e) {
                    // Unwrapped so that the reply carries the invoker's own exception.
                    throw e.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
