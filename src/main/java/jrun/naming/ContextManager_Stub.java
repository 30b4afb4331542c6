/*
 * Client-side RMI proxy for a remote naming and cluster service. Every public method packs its
 * arguments into an Object array, or passes null when there are none, and forwards them through
 * the inherited RemoteRef together with a reflective Method and a fixed long hash. The reply comes
 * back as Object and is cast to the declared return type. RuntimeException, RemoteException and,
 * where declared, NamingException are rethrown unchanged, and any other exception is wrapped in
 * UnexpectedException. The static initializer resolves every Method once, when the class is first
 * initialized, so all of them are ready before any call runs.
 */
package jrun.naming;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.dgc.VMID;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class ContextManager_Stub extends RemoteStub implements ContextProxy, ClusterableService {
    /**
     * Class objects cached for the static initializer. Each one is filled the first time a ternary
     * finds it null and is then reused by later getMethod lookups; objectClass, for example, is
     * loaded once and then supplies both Object slots of the bind and rebind signatures.
     */
    static Class contextProxyClass;

    static Class nameClass;

    static Class objectClass;

    static Class stringClass;

    static Class hashtableClass;

    static Class clusterableServiceClass;

    static Class invocationClass;

    /**
     * Stubs travel by serialization, so both ends must load a class with this same value or
     * deserialization fails with InvalidClassException.
     */
    private static final long serialVersionUID = 2;

    /**
     * RemoteStub keeps the given RemoteRef in the protected ref field, which is the only channel
     * every method below sends its call through.
     */
    public ContextManager_Stub(RemoteRef remoteRef) {
        super(remoteRef);
    }

    /**
     * Forwards the four arguments in declaration order. The array must line up with the Name,
     * Object, String, Object signature resolved for bindMethod, because the remote side unmarshals
     * the arguments by that signature.
     */
    public void bind(Name name, Object object, String string, Object object2)
            throws RemoteException, NamingException {
        try {
            // The long is the method hash that RemoteRef.invoke sends to identify the method on
            // the server. It must stay paired with this Method and its signature, or the server
            // will not recognise the call.
            this.ref.invoke(this, bindMethod,
                    new Object[] { name, object, string, object2 }, -2301098144506429685L);
        }
        catch (RuntimeException runtimeException) {
            // RuntimeException is caught first so unchecked failures pass through as they are,
            // instead of falling into the final Exception branch and being wrapped.
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            // RemoteRef.invoke is declared to throw Exception. Any checked exception not named in
            // this method's throws clause is wrapped in UnexpectedException, a RemoteException
            // subclass, so callers still see only the declared types.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so the static initializer can
     * call this inside expressions without handling ClassNotFoundException. The error is not
     * caught there, and it leaves this class unusable.
     */
    static Class classForName(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    /**
     * Reflective handles for each remote method, set once in the static block and passed to
     * RemoteRef.invoke with the matching hash. Once the class has initialized, none of them is
     * null.
     */
    private static Method bindMethod;

    private static Method createSubcontextMethod;

    private static Method getIIOPProviderURLMethod;

    private static Method getPeersMethod;

    private static Method getRemoteHostIPMethod;

    private static Method getRemoteHostNameMethod;

    private static Method getRemoteServerNameMethod;

    private static Method getServerInfoMethod;

    private static Method getVMIDMethod;

    private static Method invokeMethod;

    private static Method killRemoteServerMethod;

    private static Method listMethod;

    private static Method listBindingsMethod;

    private static Method lookupMethod;

    private static Method numPeersMethod;

    private static Method rebindMethod;

    private static Method toStubMethod;

    private static Method unbindMethod;

    /**
     * Follows the same pattern as bind, with a Hashtable environment in the middle slot. The reply
     * is cast to Context, so an object of another type surfaces as ClassCastException, which
     * leaves through the RuntimeException branch.
     */
    public Context createSubcontext(Name name, Hashtable hashtable, Object object)
            throws RemoteException, NamingException {
        try {
            return (Context) this.ref.invoke(this, createSubcontextMethod, new Object[] { name, hashtable,
                    object }, -1333844896095181420L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Remote calls without arguments pass null as the parameter array rather than an empty one,
     * here and in every other parameterless method.
     */
    public String getIIOPProviderURL() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, getIIOPProviderURLMethod, null, 8957869940008931942L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            // Methods that don't declare NamingException have no branch for it, so a
            // NamingException reaching one of them arrives wrapped in UnexpectedException.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public ArrayList getPeers() throws RemoteException {
        try {
            return (ArrayList) this.ref.invoke(this, getPeersMethod, null, -8790763571676905126L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public String getRemoteHostIP() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, getRemoteHostIPMethod, null, -9037869108964932374L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public String getRemoteHostName() throws RemoteException {
        try {
            return (String) this.ref.invoke(this, getRemoteHostNameMethod, null, -1148839637478716581L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public String getRemoteServerName() throws RemoteException {
        try {
            return (String) this.ref
                    .invoke(this, getRemoteServerNameMethod, null, 9038091486255654629L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public ServerInfo getServerInfo() throws RemoteException {
        try {
            return (ServerInfo) this.ref
                    .invoke(this, getServerInfoMethod, null, 1659500068726469587L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public VMID getVMID() throws RemoteException {
        try {
            return (VMID) this.ref.invoke(this, getVMIDMethod, null, 4526904730774397514L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Wraps the single Invocation in a one-element array and casts the reply back to Invocation.
     */
    public Invocation invoke(Invocation invocation) throws RemoteException {
        try {
            return (Invocation) this.ref.invoke(this, invokeMethod, new Object[] { invocation },
                    5198076187567123511L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The value RemoteRef.invoke returns is ignored, so only a thrown exception tells the caller
     * that the remote call failed.
     */
    public void killRemoteServer() throws RemoteException {
        try {
            this.ref.invoke(this, killRemoteServerMethod, null, -8423288583314632874L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Collection list(Name name, Object object) throws RemoteException, NamingException {
        try {
            return (Collection) this.ref.invoke(this, listMethod, new Object[] { name, object },
                    5206859323274336037L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Collection listBindings(Name name, Object object) throws RemoteException, NamingException {
        try {
            return (Collection) this.ref.invoke(this, listBindingsMethod, new Object[] { name, object },
                    25805281609663969L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * This is the only call whose reply is returned without a cast, so whatever the server yields
     * for the name reaches the caller as a plain Object.
     */
    public Object lookup(Name name, Object object) throws RemoteException, NamingException {
        try {
            return this.ref.invoke(this, lookupMethod, new Object[] { name, object }, -496374459056445745L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The reply is cast to Integer and auto-unboxed, so a null reply throws NullPointerException,
     * which is rethrown through the RuntimeException branch.
     */
    public int numPeers() throws RemoteException {
        try {
            return (Integer) this.ref.invoke(this, numPeersMethod, null, 6736565850047604099L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Shares the four-argument signature of bind and differs only in the Method and hash it sends.
     */
    public void rebind(Name name, Object object, String string, Object object2)
            throws RemoteException, NamingException {
        try {
            this.ref.invoke(this, rebindMethod,
                    new Object[] { name, object, string, object2 }, -3882716682062248847L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Remote toStub() throws RemoteException {
        try {
            return (Remote) this.ref.invoke(this, toStubMethod, null, -2304636231455611435L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Like lookup, list and listBindings, this takes a Name plus the extra Object, so all four
     * resolve against the same two-element Class array.
     */
    public void unbind(Name name, Object object) throws RemoteException, NamingException {
        try {
            this.ref.invoke(this, unbindMethod, new Object[] { name, object }, 3937382165712319130L);
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        catch (RemoteException remoteException) {
            throw remoteException;
        }
        catch (NamingException namingException) {
            throw namingException;
        }
        catch (Exception exception) {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    static {
        // Runs once, when the class initializes. Each getMethod call names the interface that
        // declares the method and a Class array that must match its parameter types exactly. On
        // first use a ternary loads the class into its cache field, and later ternaries reuse it.
        // A signature change in ContextProxy must therefore also be made here, in the argument
        // arrays and in the matching hash.
        try {
            bindMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod("bind",
                    new Class[] { nameClass != null ? nameClass
                            : (nameClass = classForName("javax.naming.Name")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")),
                            stringClass != null ? stringClass
                                    : (stringClass = classForName("java.lang.String")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
            createSubcontextMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod(
                    "createSubcontext",
                    new Class[] {
                            nameClass != null ? nameClass
                                    : (nameClass = classForName("javax.naming.Name")),
                            hashtableClass != null ? hashtableClass
                                    : (hashtableClass = classForName("java.util.Hashtable")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
            getIIOPProviderURLMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod(
                    "getIIOPProviderURL", new Class[0]);
            // The peer, host, server, invoke, kill and toStub methods are looked up on
            // ClusterableService, so each must be a public member of that interface or its
            // superinterfaces, or initialization fails.
            getPeersMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("getPeers", new Class[0]);
            getRemoteHostIPMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("getRemoteHostIP", new Class[0]);
            getRemoteHostNameMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("getRemoteHostName", new Class[0]);
            getRemoteServerNameMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("getRemoteServerName", new Class[0]);
            getServerInfoMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("getServerInfo", new Class[0]);
            // getVMID is resolved on ContextProxy, where it is declared, unlike the cluster
            // methods around it.
            getVMIDMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod("getVMID",
                    new Class[0]);
            // invoke is the only ClusterableService method resolved with a parameter, and
            // invocationClass is loaded just for it.
            invokeMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod(
                    "invoke", new Class[] { invocationClass != null ? invocationClass
                            : (invocationClass = classForName("solberel.rmi.Invocation")) });
            killRemoteServerMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("killRemoteServer", new Class[0]);
            listMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod("list",
                    new Class[] { nameClass != null ? nameClass
                            : (nameClass = classForName("javax.naming.Name")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
            listBindingsMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod(
                    "listBindings",
                    new Class[] {
                            nameClass != null ? nameClass
                                    : (nameClass = classForName("javax.naming.Name")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
            lookupMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod("lookup",
                    new Class[] { nameClass != null ? nameClass
                            : (nameClass = classForName("javax.naming.Name")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
            numPeersMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("numPeers", new Class[0]);
            rebindMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod("rebind",
                    new Class[] { nameClass != null ? nameClass
                            : (nameClass = classForName("javax.naming.Name")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")),
                            stringClass != null ? stringClass
                                    : (stringClass = classForName("java.lang.String")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
            toStubMethod = (clusterableServiceClass != null ? clusterableServiceClass
                    : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))
                    .getMethod("toStub", new Class[0]);
            unbindMethod = (contextProxyClass != null ? contextProxyClass
                    : (contextProxyClass = classForName("jrun.naming.ContextProxy"))).getMethod("unbind",
                    new Class[] { nameClass != null ? nameClass
                            : (nameClass = classForName("javax.naming.Name")),
                            objectClass != null ? objectClass
                                    : (objectClass = classForName("java.lang.Object")) });
        }
        catch (NoSuchMethodException noSuchMethodException) {
            // NoSuchMethodError is an Error, so it leaves the initializer directly instead of
            // being wrapped in ExceptionInInitializerError. The class is then marked as failed,
            // and later uses throw NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}
