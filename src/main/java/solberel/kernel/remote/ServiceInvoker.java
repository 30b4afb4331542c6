package solberel.kernel.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

import javax.management.ObjectName;

import solberel.kernel.JRun;
import solberel.kernel.NetAccessController;
import solberel.kernel.ServiceFactory;
import solberel.util.RB;

/**
 * The one invoker of this virtual machine, exported on the port jrun.naming.rmi.port (0: any
 * port). It calls the service object by reflection and refuses hosts the network access rules
 * keep out.
 */
public class ServiceInvoker implements RemoteServiceInvoker {

    private static RemoteServiceInvoker stub;

    /** Held here: the RMI runtime holds an exported object weakly until a client holds its stub. */
    private static ServiceInvoker invoker;

    /**
     * Exports once per virtual machine, and later calls return the same stub. A port property that
     * is not a number throws NumberFormatException.
     */
    public static synchronized RemoteServiceInvoker getStub() throws RemoteException {
        if (stub == null) {
            int port = Integer.parseInt(System.getProperty("jrun.naming.rmi.port", "0"));
            invoker = new ServiceInvoker();
            stub = (RemoteServiceInvoker)UnicastRemoteObject.exportObject(invoker, port);
        }
        return stub;
    }

    public Object invoke(String objectName, String method, String[] types, Object[] args)
        throws Exception {
        try {
            // Throws ServerNotActiveException when the call did not come through RMI, so such
            // local calls skip the host check.
            String host = RemoteServer.getClientHost();
            if (!NetAccessController.getInstance().canAccess(host)) {
                throw new SecurityException(RB.getString(this, "ServiceInvoker.AccessDenied", host));
            }
        } catch (ServerNotActiveException inThisVM) {
        }
        // Resolves the MBean to its service object, and the method is then called on that object
        // by reflection.
        Object service = JRun.server.invoke(new ObjectName(objectName), "getJRunService", null, null);
        Class[] classes = new Class[types == null ? 0 : types.length];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = ServiceFactory.translateType(types[i]);
        }
        // Finds public methods only, with exactly these parameter types. A null types array means
        // a method with no parameters.
        Method m = service.getClass().getMethod(method, classes);
        try {
            return m.invoke(service, args);
        } catch (InvocationTargetException e) {
            // The service's own exception is rethrown unwrapped, so the remote caller sees it as
            // if it had called the service directly.
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception)t;
            }
            throw (Error)t;
        }
    }
}
