/*
 * Proxy handler that turns calls on a dynamic proxy into Invocation objects and runs them against
 * a list of clustered services. The public invoke answers setProviderURL, setSecurityID and
 * getVMID itself; every other call gets an Invocation built by getInvocation, which copies the
 * handler's settings and the caller's security ID into it. The protected invoke seeds the
 * invocation's known services from initialServers when needed and, when clustered, keeps the list
 * the invocation returns for the next call. Serialization writes the state with services reduced
 * to stubs by toStubs and reads it back in the same order.
 */
package solberel.rmi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Iterator;

import jrun.naming.SecureBinding;
import jrun.security.JRunClientSecurityContext;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.RoundRobinAlgorithm;
import solberel.iiop.RMIIIOPProxy;
import solberel.kernel.JRun;

public class RemoteInvocationHandler implements RemoteConstants, InvocationHandler, Externalizable {
    protected boolean clustered = false; // clustering enabled
    protected boolean rmiMarshalling = true;
    protected int system;
    protected String subsystem;
    protected ArrayList initialServers; // services used when an invocation knows none
    protected ClusterAlgorithm clusterAlgorithm;
    /**
     * Set only through a proxied setProviderURL call and not written by writeExternal, so a
     * deserialized handler starts with null.
     */
    protected String providerURL;
    /**
     * Fallback used when the calling thread has no security ID; like providerURL it is not
     * serialized.
     */
    protected Object securityID;
    protected static Method setProviderURL;
    protected static Method setSecurityID;
    private VMID vmid;

    /**
     * Instantiated reflectively on each call, so it must name an Invocation type with an
     * accessible no-argument constructor.
     */
    protected String invocationClass = "solberel.rmi.Invocation";

    static {
        // If a lookup fails, its field stays null and the matching method.equals check in invoke
        // never matches.
        try {
            // Cache reflection objects for use in invocation.
            setProviderURL = SecureBinding.class.getMethod("setProviderURL", new Class[] { String.class });
            setSecurityID  = SecureBinding.class.getMethod("setSecurityID", new Class[] { Object.class });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public RemoteInvocationHandler() {
        initialServers = new ArrayList();
        clusterAlgorithm = new RoundRobinAlgorithm(); // default scheduling algorithm
    }

    /**
     * Takes the adapter's algorithm instead of a new round-robin one; the server list still starts
     * empty.
     */
    public RemoteInvocationHandler(ClusterableServiceAdapter svc) {
        initialServers = new ArrayList();
        clusterAlgorithm = svc.getClusterAlgorithm();
    }

    public void setRmiMarshalling(boolean rmiMarshalling) {
        this.rmiMarshalling = rmiMarshalling;
    }

    public ClusterAlgorithm getClusterAlgorithm() {
        return clusterAlgorithm;
    }
    public void setClusterAlgorithm(ClusterAlgorithm clusterAlgorithm) {
        this.clusterAlgorithm = clusterAlgorithm;
    }

    public int getSystem() {
        return system;
    }
    public void setSystem(int system) {
        this.system = system;
    }

    public String getSubsystem() {
        return subsystem;
    }
    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public ArrayList getAvailableServers() {
        return initialServers;
    }

    /**
     * Keeps the given list itself, so later changes to it are seen by the next invocation.
     */
    public void setAvailableServers(ArrayList availableServers) {
        this.initialServers = availableServers;
    }

    /**
     * contains uses equals, so a service already present is not added a second time.
     */
    public void addAvailableServer(ClusterableService svc) {
        if (!initialServers.contains(svc))
            initialServers.add(svc);
    }

    public boolean isClustered() {
        return clustered;
    }
    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Method.equals also compares the declaring class, so only the SecureBinding methods
        // match, not a same-named method of another interface.
        if (method.equals(setProviderURL)) {
            // Handled locally, not forwarded.
            providerURL = (String)args[0];
            return providerURL;
        } else if (method.equals(setSecurityID)) {
            // Handled locally, not forwarded.
            securityID = args[0];
            return securityID;
        } else if (method.getName().equals("getVMID")) {
            return vmid;
        } else {
            return invoke(getInvocation(proxy, method, args));
        }
    }

    protected Object invoke(Invocation inv) throws Throwable {
        Invocation invocation = null;

        // Set initial servers
        if (inv.getKnownServices() == null || inv.getKnownServices().size() < 1 || !matchesStubType( inv.getKnownServices() )) {
            inv.setKnownServices(initialServers);
        }

        // Invoke
        invocation = inv.invoke();

        // Update cluster info for next invocation
        if (clustered) {
            // The list the finished invocation ended with becomes the starting list of the next
            // call; without clustering initialServers is not changed here.
            initialServers = invocation.getKnownServices();
        }

        return invocation.getMethodResult();
    }

    /**
     * Compares element 0 of each list only: true when the first given stub is an instance of the
     * runtime class of the first initial server, or of a subclass of it.
     */
    protected boolean matchesStubType(ArrayList stubs) {

        boolean _retVal = false;

        Object _obj = stubs.get( 0 );
        Object _validator = stubs.get( 0 );
        Class _validatorClass = initialServers.get( 0 ).getClass();

        // Only the first entry is checked against the type of the first initial server.
        if( _validatorClass.isInstance( _obj ) )
            _retVal = true;

        return _retVal;
    }

    protected Invocation getInvocation(Object proxy, Method method, Object[] args) throws Exception {
        Class invClass = Class.forName(invocationClass);
        // A new Invocation is created per call, so each call fills its own object.
        Invocation inv = (Invocation)invClass.newInstance();
        inv.setRmiMarshalling(rmiMarshalling);
        inv.setClusterAlgorithm(clusterAlgorithm);
        inv.setSystem(system);
        inv.setSubsystem(subsystem);
        inv.setMethod(method);
        inv.setMethodName(method.getName());
        inv.setArgs(args);
        // Reset explicitly so the new object starts with no throwable and no result.
        inv.clearThrowable();
        inv.setMethodResult(null);

        if (JRun.getServerName() != null && RMIBroker.getClientThreadHashCode() != null) {
            // Inside a server: reuse the client thread id recorded by the broker.
            inv.setClientInvocationThread( RMIBroker.getClientThreadHashCode().intValue() );
        } else {
            // Id built from this VM and the calling thread.
            inv.setClientInvocationThread(JRun.getVMID().hashCode() + Thread.currentThread().hashCode());
        }

        // The calling thread's security ID takes precedence over the handler's own.
        Object threadSecurityID = JRunClientSecurityContext.getSecurityID();
        if (threadSecurityID == null)
            inv.setSecurityID(securityID);
        else
            inv.setSecurityID(threadSecurityID);

        return inv;
    }

    /**
     * Field order here must match readExternal exactly; services go out through toStubs so that
     * cluster services are sent in stub form.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(clustered);
        out.writeBoolean(rmiMarshalling);
        out.writeUTF(invocationClass);
        out.writeInt(system);
        out.writeObject(subsystem);
        out.writeObject(toStubs(initialServers));
        out.writeObject(clusterAlgorithm);
        out.writeObject(vmid);
    }

    /**
     * Reads in the order writeExternal wrote; providerURL and securityID are not restored and stay
     * null.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        clustered = in.readBoolean();
        rmiMarshalling = in.readBoolean();
        invocationClass = in.readUTF();
        system = in.readInt();
        subsystem = (String)in.readObject();
        initialServers = (ArrayList)in.readObject();
        clusterAlgorithm = (ClusterAlgorithm)in.readObject();
        vmid = (VMID) in.readObject();
    }

    /**
     * Builds a new list in the same order: each ClusterableService other than an RMIIIOPProxy is
     * replaced by its toStub result, and every other entry is kept as is.
     */
    protected ArrayList toStubs(ArrayList services) {
        ArrayList stubs = new ArrayList();
        Object remote;
        Iterator iter = services.iterator();

        while ( iter.hasNext() ) {
          remote = iter.next();
          try {
            if (remote instanceof ClusterableService &&
                !(remote instanceof RMIIIOPProxy)) {
              stubs.add(((ClusterableService)remote).toStub());
            } else {
              stubs.add(remote);
            }
          } catch (RemoteException e) {
            // fall back to the service itself
            stubs.add(remote);
          }
        }
        return stubs;
    }

    public VMID getVMID() {
        return vmid;
    }

    public void setVMID(VMID vmid) {
        this.vmid = vmid;
    }

}
