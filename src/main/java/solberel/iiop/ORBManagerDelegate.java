/*
 * Operations ORBManager forwards to the implementation it loads by name: start on a port and
 * destroy, ORB access, locality and POA checks, and binding, lookup and creation of IIOP
 * references by name.
 */
package solberel.iiop;

import java.rmi.Remote;
import java.util.Set;

import org.omg.CORBA.ORB;

public interface ORBManagerDelegate {

    public boolean isEJBPOA(Object id);

    public boolean isLocal(org.omg.CORBA.Object effective_target);

    public void start(int port) throws Exception;

    public void destroy();

    public org.omg.CORBA.ORB getORB();
    
    public void unbindIIOPObject(String name) throws Exception;

    public void bindIIOPReference(String name, Object obj) throws Exception;

    public void rebindIIOPReference(String name, Object obj) throws Exception;

    public Object getIIOPReference(String name) throws Exception;

    public Set getIORDescriptors(byte[] object_id); 

    public Object createIIOPEJBReference(String name, Remote remote) throws Exception;
}
