/*
 * Client-side proxy for a remote broker: each method of RMIBrokerRemote and ClusterableService is
 * forwarded over the RemoteRef given to the constructor by passing a cached reflective Method, the
 * boxed arguments and a fixed long key to ref.invoke. A static initializer resolves all ten Method
 * objects once, so the class fails to initialize if either interface lacks one of them. Each
 * forwarding method casts the returned object to its declared type and sorts failures into runtime
 * exceptions, RemoteExceptions and anything else, which is wrapped so that RemoteException is the
 * only checked exception that escapes.
 */
package solberel.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;

public final class RMIBroker_Stub extends RemoteStub implements RMIBrokerRemote, ClusterableService
{
    /**
     * Fixed so that a serialized stub deserializes on the other side only when both sides hold a
     * class with the same version number.
     */
    private static final long serialVersionUID = 2L;
    /**
     * One reflective handle per remote operation, resolved once in the static block and shared by
     * every instance; each is passed to ref.invoke to name the operation being called.
     */
    private static Method $method_getInvoker_0;
    private static Method $method_getPeers_1;
    private static Method $method_getRemoteHostIP_2;
    private static Method $method_getRemoteHostName_3;
    private static Method $method_getRemoteServerName_4;
    private static Method $method_getServerInfo_5;
    private static Method $method_invoke_6;
    private static Method $method_killRemoteServer_7;
    private static Method $method_numPeers_8;
    private static Method $method_toStub_9;
    
    static
    {
        try
        {
            // getInvoker takes a primitive int, hence Integer.TYPE rather than Integer.class; the
            // ternary loads RMIBrokerRemote on first use and caches it in brokerRemoteClass.
            $method_getInvoker_0 = ((RMIBroker_Stub.brokerRemoteClass != null) ? RMIBroker_Stub.brokerRemoteClass : (RMIBroker_Stub.brokerRemoteClass = loadClass("solberel.rmi.RMIBrokerRemote"))).getMethod("getInvoker", new Class[] { Integer.TYPE });
            // The other nine operations are looked up on ClusterableService; the first of these
            // lines loads that interface and the rest reuse the cached class.
            $method_getPeers_1 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("getPeers", new Class[0]);
            $method_getRemoteHostIP_2 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("getRemoteHostIP", new Class[0]);
            $method_getRemoteHostName_3 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("getRemoteHostName", new Class[0]);
            $method_getRemoteServerName_4 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("getRemoteServerName", new Class[0]);
            $method_getServerInfo_5 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("getServerInfo", new Class[0]);
            // invoke also needs its parameter type, so Invocation is loaded and cached the same
            // way before getMethod can match the one-argument signature.
            $method_invoke_6 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("invoke", new Class[] { ((RMIBroker_Stub.invocationClass != null) ? RMIBroker_Stub.invocationClass : (RMIBroker_Stub.invocationClass = loadClass("solberel.rmi.Invocation"))) });
            $method_killRemoteServer_7 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("killRemoteServer", new Class[0]);
            $method_numPeers_8 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("numPeers", new Class[0]);
            $method_toStub_9 = ((RMIBroker_Stub.clusterableServiceClass != null) ? RMIBroker_Stub.clusterableServiceClass : (RMIBroker_Stub.clusterableServiceClass = loadClass("solberel.cluster.ClusterableService"))).getMethod("toStub", new Class[0]);
        }
        catch (NoSuchMethodException nsme)
        {
            // Turning the checked exception into an Error makes class initialization fail, so no
            // stub is ever used with a null Method handle.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    public RMIBroker_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked error that is allowed to
     * leave the static initializer.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    /**
     * Lazily filled class caches; they have no initializer, so the values stored by the static
     * block above are not reset to null afterwards.
     */
    static Class brokerRemoteClass;
    static Class clusterableServiceClass;
    static Class invocationClass;
    /**
     * The int is boxed into an Integer because ref.invoke takes an Object array; the long constant
     * is the key sent with every getInvoker call.
     */
    public Object getInvoker(final int n) throws RemoteException {
        try {
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_getInvoker_0, new Object[] { new Integer(n) }, -7275005889559888719L);
            return invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            // RemoteException is declared by the method, so it is rethrown as is.
            throw remoteException;
        }
        catch (Exception ex) {
            // Any other checked exception from ref.invoke cannot be declared here, so it is
            // wrapped in UnexpectedException, which is itself a RemoteException.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public ArrayList getPeers() throws RemoteException {
        try {
            // With no arguments, null is passed instead of an array; a reply of another type fails
            // the cast with ClassCastException, which the first catch rethrows.
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_getPeers_1, null, -8790763571676905126L);
            return (ArrayList)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public String getRemoteHostIP() throws RemoteException {
        try {
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_getRemoteHostIP_2, null, -9037869108964932374L);
            return (String)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public String getRemoteHostName() throws RemoteException {
        try {
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_getRemoteHostName_3, null, -1148839637478716581L);
            return (String)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public String getRemoteServerName() throws RemoteException {
        try {
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_getRemoteServerName_4, null, 9038091486255654629L);
            return (String)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public ServerInfo getServerInfo() throws RemoteException {
        try {
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_getServerInfo_5, null, 1659500068726469587L);
            return (ServerInfo)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public Invocation invoke(final Invocation invocation) throws RemoteException {
        try {
            // The Invocation is sent as the single argument, and the reply, cast back to
            // Invocation, carries the outcome to the caller.
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_invoke_6, new Object[] { invocation }, 5198076187567123511L);
            return (Invocation)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void killRemoteServer() throws RemoteException {
        try {
            // No reply value is read; the call returns once ref.invoke completes or throws.
            ref.invoke(this, RMIBroker_Stub.$method_killRemoteServer_7, null, -8423288583314632874L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public int numPeers() throws RemoteException {
        try {
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_numPeers_8, null, 6736565850047604099L);
            // The server's int arrives boxed, so it is cast to Integer and unboxed; a null reply
            // would throw NullPointerException here.
            return ((Integer)invoke).intValue();
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public Remote toStub() throws RemoteException {
        try {
            // The reply is cast to Remote and returned as the service's stub form.
            final Object invoke = ref.invoke(this, RMIBroker_Stub.$method_toStub_9, null, -2304636231455611435L);
            return (Remote)invoke;
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
}
