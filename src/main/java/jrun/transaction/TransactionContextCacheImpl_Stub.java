/*
 * Client-side proxy for the transaction context cache and its cluster operations. Each method
 * packs its arguments into an Object array and passes them, with a Method object and a fixed hash,
 * to the RemoteRef inherited from RemoteStub, which carries the call to the remote object. The
 * static initializer resolves all fourteen Method objects once when the class loads, caching the
 * Class objects it looks up in static fields. Every method handles exceptions the same way:
 * RuntimeException and RemoteException pass through unchanged, and any other checked exception is
 * wrapped in UnexpectedException.
 */
package jrun.transaction;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import javax.transaction.xa.Xid;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class TransactionContextCacheImpl_Stub
    extends RemoteStub
    implements TransactionContextCacheRemote, ClusterableService {
    /**
     * Fixed serialization version; a serialized stub can only be read back where the stub class
     * carries the same value.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One Method per remote operation, filled in once by the static initializer and shared by all
     * stub instances; ref.invoke uses them to name the operation being called.
     */
    private static Method $method_enlist_0;
    private static Method $method_get_1;
    private static Method $method_getPeers_2;
    private static Method $method_getRemoteHostIP_3;
    private static Method $method_getRemoteHostName_4;
    private static Method $method_getRemoteServerName_5;
    private static Method $method_getServerInfo_6;
    private static Method $method_invoke_7;
    private static Method $method_killRemoteServer_8;
    private static Method $method_numPeers_9;
    private static Method $method_put_10;
    private static Method $method_remove_11;
    private static Method $method_toStub_12;
    private static Method $method_update_13;

    // lazily resolved classes used to look up the remote methods
    static java.lang.Class transactionContextCacheRemoteClass;
    static java.lang.Class xidClass;
    static java.lang.Class stringClass;
    static java.lang.Class clusterableServiceClass;
    static java.lang.Class invocationClass;
    static java.lang.Class transactionContextClass;
    
    static {
	try {
	// Each Class field is checked and, if still null, set through classForName, so each class is
	// loaded once here and reused by the later lookups. The cache operations are looked up on
	// TransactionContextCacheRemote, and the peer and server operations on ClusterableService.
	$method_enlist_0 = ((java.lang.Class) (transactionContextCacheRemoteClass != null ? transactionContextCacheRemoteClass : (transactionContextCacheRemoteClass = classForName("jrun.transaction.TransactionContextCacheRemote")))).getMethod("enlist", new java.lang.Class[] { xidClass != null ? xidClass : (xidClass = classForName("javax.transaction.xa.Xid")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
	$method_get_1 = ((java.lang.Class) (transactionContextCacheRemoteClass != null ? transactionContextCacheRemoteClass : (transactionContextCacheRemoteClass = classForName("jrun.transaction.TransactionContextCacheRemote")))).getMethod("get", new java.lang.Class[] { xidClass != null ? xidClass : (xidClass = classForName("javax.transaction.xa.Xid")) });
	// Operations without parameters are looked up with an empty Class array.
	$method_getPeers_2 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("getPeers", new java.lang.Class[] {  });
	$method_getRemoteHostIP_3 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("getRemoteHostIP", new java.lang.Class[] {  });
	$method_getRemoteHostName_4 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("getRemoteHostName", new java.lang.Class[] {  });
	$method_getRemoteServerName_5 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("getRemoteServerName", new java.lang.Class[] {  });
	$method_getServerInfo_6 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("getServerInfo", new java.lang.Class[] {  });
	$method_invoke_7 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("invoke", new java.lang.Class[] { invocationClass != null ? invocationClass : (invocationClass = classForName("solberel.rmi.Invocation")) });
	$method_killRemoteServer_8 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("killRemoteServer", new java.lang.Class[] {  });
	$method_numPeers_9 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("numPeers", new java.lang.Class[] {  });
	$method_put_10 = ((java.lang.Class) (transactionContextCacheRemoteClass != null ? transactionContextCacheRemoteClass : (transactionContextCacheRemoteClass = classForName("jrun.transaction.TransactionContextCacheRemote")))).getMethod("put", new java.lang.Class[] { transactionContextClass != null ? transactionContextClass : (transactionContextClass = classForName("jrun.transaction.TransactionContext")) });
	$method_remove_11 = ((java.lang.Class) (transactionContextCacheRemoteClass != null ? transactionContextCacheRemoteClass : (transactionContextCacheRemoteClass = classForName("jrun.transaction.TransactionContextCacheRemote")))).getMethod("remove", new java.lang.Class[] { xidClass != null ? xidClass : (xidClass = classForName("javax.transaction.xa.Xid")) });
	$method_toStub_12 = ((java.lang.Class) (clusterableServiceClass != null ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService")))).getMethod("toStub", new java.lang.Class[] {  });
	// The int status parameter is matched with Integer.TYPE, the primitive int class, not with
	// Integer.
	$method_update_13 = ((java.lang.Class) (transactionContextCacheRemoteClass != null ? transactionContextCacheRemoteClass : (transactionContextCacheRemoteClass = classForName("jrun.transaction.TransactionContextCacheRemote")))).getMethod("update", new java.lang.Class[] { xidClass != null ? xidClass : (xidClass = classForName("javax.transaction.xa.Xid")), Integer.TYPE });
	} catch (NoSuchMethodException e) {
	   // A missing method turns into NoSuchMethodError, so the stub class fails to initialize and
	   // later uses of it fail as well.
	   throw new NoSuchMethodError("stub class initialization failed");
	} 
    }
    
    // constructors
    public TransactionContextCacheImpl_Stub(RemoteRef ref) {
	// RemoteStub keeps this reference as ref, and every method below sends its call through it.
	super(ref);
    }
    
    /*    
     * Resolves a class by name, turning a missing class
     * into a NoClassDefFoundError.
     */
    
    static java.lang.Class classForName(String name)
	throws NoClassDefFoundError {
	
	try {
	    // Class.forName with one argument uses the class loader of this stub class.
	    return java.lang.Class.forName(name);
	} catch (ClassNotFoundException e) {
	    // Turning ClassNotFoundException into an Error lets the static initializer, which catches
	    // only NoSuchMethodException, call this inline; a missing class still aborts
	    // initialization.
	    throw new NoClassDefFoundError(e.getMessage());
	} 
    }
    
    // remote method implementations
    public void enlist(javax.transaction.xa.Xid xid, String str)
	throws java.rmi.RemoteException {
	try {
	    // Arguments go in declared order to match the Class array used to look up this Method; the
	    // long is the per-method hash that RemoteRef.invoke takes along with the Method.
	    ref.invoke(this, $method_enlist_0, new Object[] { xid, str }, -6952246590071450893L);
	} catch (RuntimeException e) {
	   // RemoteException must be caught before the general Exception clause, or that clause would
	   // wrap it in UnexpectedException.
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   // The interface declares no other checked exception, so it is wrapped in
	   // UnexpectedException, which is itself a RemoteException.
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public jrun.transaction.TransactionContext get(javax.transaction.xa.Xid xid)
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_get_1, new Object[] { xid }, 5526563010278441216L);
	    // The result is cast to the declared return type; a result of another type throws
	    // ClassCastException, which the RuntimeException clause passes on.
	    return (jrun.transaction.TransactionContext) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public java.util.ArrayList getPeers()
	throws java.rmi.RemoteException {
	try {
	    // A null argument array stands for an operation with no parameters.
	    Object result = ref.invoke(this, $method_getPeers_2, null, -8790763571676905126L);
	    return (java.util.ArrayList) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public String getRemoteHostIP()
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_getRemoteHostIP_3, null, -9037869108964932374L);
	    return (String) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public String getRemoteHostName()
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_getRemoteHostName_4, null, -1148839637478716581L);
	    return (String) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public String getRemoteServerName()
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_getRemoteServerName_5, null, 9038091486255654629L);
	    return (String) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public solberel.cluster.ServerInfo getServerInfo()
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_getServerInfo_6, null, 1659500068726469587L);
	    return (solberel.cluster.ServerInfo) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    /**
     * Sends a generic Invocation through the same path and returns the Invocation the remote side
     * sends back.
     */
    public solberel.rmi.Invocation invoke(solberel.rmi.Invocation invocation)
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_invoke_7, new Object[] { invocation }, 5198076187567123511L);
	    return (solberel.rmi.Invocation) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public void killRemoteServer()
	throws java.rmi.RemoteException {
	try {
	    // A void operation discards whatever invoke returns.
	    ref.invoke(this, $method_killRemoteServer_8, null, -8423288583314632874L);
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public int numPeers()
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_numPeers_9, null, 6736565850047604099L);
	    // The returned Integer is unboxed, so a null result would throw NullPointerException,
	    // passed on by the RuntimeException clause.
	    return (Integer) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public void put(jrun.transaction.TransactionContext transactioncontext)
	throws java.rmi.RemoteException {
	try {
	    // The context travels as a call argument, so under RMI it must be Serializable or Remote
	    // for the call to succeed.
	    ref.invoke(this, $method_put_10, new Object[] { transactioncontext }, -4881789818501782422L);
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public void remove(javax.transaction.xa.Xid xid)
	throws java.rmi.RemoteException {
	try {
	    ref.invoke(this, $method_remove_11, new Object[] { xid }, 7021696448695414102L);
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public Remote toStub()
	throws java.rmi.RemoteException {
	try {
	    Object result = ref.invoke(this, $method_toStub_12, null, -2304636231455611435L);
	    return (Remote) result;
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
    
    public void update(javax.transaction.xa.Xid xid, int i)
	throws java.rmi.RemoteException {
	try {
	    // The int is boxed into an Integer because invoke takes an Object array; the remote side
	    // unboxes it for the int parameter.
	    ref.invoke(this, $method_update_13, new Object[] { xid, new Integer(i) }, 8168466453138830287L);
	} catch (RuntimeException e) {
	   throw e;
	} catch (java.rmi.RemoteException e) {
	   throw e;
	} catch (Exception e) {
	   throw new UnexpectedException("undeclared checked exception",e);
	} 
    }
}
