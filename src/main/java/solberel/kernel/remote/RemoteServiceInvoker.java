package solberel.kernel.remote;

import java.rmi.Remote;

/**
 * Calls a method of a service of a running server from another virtual machine.
 */
public interface RemoteServiceInvoker extends Remote {

    /**
     * types holds class names, and the method is resolved from them in the server's virtual
     * machine.
     */
    public Object invoke(String objectName, String method, String[] types, Object[] args)
        throws Exception;
}
