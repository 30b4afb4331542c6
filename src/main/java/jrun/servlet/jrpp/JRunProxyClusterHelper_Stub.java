/*
 * RMI client stub for JRunProxyClusterHelperRemote and ClusterableService. Each method forwards to
 * RemoteRef.invoke with its reflected Method, its arguments and a fixed long method hash that the
 * RMI runtime uses to identify the method on the server side. The result is cast back to the
 * declared type. RemoteException and runtime exceptions pass through as they are, and any other
 * checked exception is wrapped in UnexpectedException. A static initializer resolves all fourteen
 * Method objects once when the class loads.
 */
package jrun.servlet.jrpp;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class JRunProxyClusterHelper_Stub
extends RemoteStub
implements JRunProxyClusterHelperRemote, ClusterableService {

  /**
   * The RemoteRef is kept by RemoteStub as the inherited ref field that every method below uses.
   */
  public JRunProxyClusterHelper_Stub(RemoteRef ref) {
    super(ref);
  }

  public String getJrppHost() throws RemoteException {
    try {
      // Methods with no parameters pass null as the argument array.
      return (String)ref.invoke(this,getJrppHostMethod,null,4223263971087880983L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      // Checked exceptions not declared by the interface cannot be rethrown directly, so they are
      // wrapped.
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public String getJrppPort() throws RemoteException {
    try {
      return (String)ref.invoke(this,getJrppPortMethod,null,-5424024423417169680L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public ArrayList getPeers() throws RemoteException {
    try {
      return (ArrayList)ref.invoke(this,getPeersMethod,null,-8790763571676905126L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public String getRemoteHostIP() throws RemoteException {
    try {
      return (String)ref.invoke(this,getRemoteHostIPMethod,null,-9037869108964932374L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public String getRemoteHostName() throws RemoteException {
    try {
      return (String)ref.invoke(this,getRemoteHostNameMethod,null,-1148839637478716581L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public String getRemoteServerName() throws RemoteException {
    try {
      return (String)ref.invoke(this,getRemoteServerNameMethod,null,9038091486255654629L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public int getSequence() throws RemoteException {
    try {
      // The runtime returns primitive results boxed; the cast to Integer is unboxed to int.
      return (Integer)ref.invoke(this,getSequenceMethod,null,-3819285974001555130L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public ServerInfo getServerInfo() throws RemoteException {
    try {
      return (ServerInfo)ref.invoke(this,getServerInfoMethod,null,1659500068726469587L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public Invocation invoke(Invocation invocation) throws RemoteException {
    try {
      // The single argument goes in an Object array matching the Method's one Invocation
      // parameter.
      return (Invocation)ref.invoke(this,invokeMethod,new Object[] {invocation},5198076187567123511L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public boolean isServerReady() throws RemoteException {
    try {
      return (Boolean)ref.invoke(this,isServerReadyMethod,null,-2329505790100455948L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public void killRemoteServer() throws RemoteException {
    try {
      // A void method, so the value invoke returns is discarded.
      ref.invoke(this,killRemoteServerMethod,null,-8423288583314632874L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public int numPeers() throws RemoteException {
    try {
      return (Integer)ref.invoke(this,numPeersMethod,null,6736565850047604099L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public void setSequence(int sequence) throws RemoteException {
    try {
      // The int is boxed for the argument array, matching the Integer.TYPE parameter used to look
      // up setSequenceMethod.
      ref.invoke(this,setSequenceMethod,new Object[] {new Integer(sequence)},-882894178338932970L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  public Remote toStub() throws RemoteException {
    try {
      return (Remote)ref.invoke(this,toStubMethod,null,-2304636231455611435L);
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception",e);
    }
  }

  /**
   * Fixed so that serialized stub instances stay compatible when passed between servers.
   */
  private static final long serialVersionUID = 2L;

  private static Method getJrppHostMethod;
  private static Method getJrppPortMethod;
  private static Method getPeersMethod;
  private static Method getRemoteHostIPMethod;
  private static Method getRemoteHostNameMethod;
  private static Method getRemoteServerNameMethod;
  private static Method getSequenceMethod;
  private static Method getServerInfoMethod;
  private static Method invokeMethod;
  private static Method isServerReadyMethod;
  private static Method killRemoteServerMethod;
  private static Method numPeersMethod;
  private static Method setSequenceMethod;
  private static Method toStubMethod;

  /**
   * Class objects cached lazily by the initializer below, so each interface is loaded by name only
   * once.
   */
  static Class remoteHelperClass;
  static Class clusterableServiceClass;
  static Class invocationClass;

  static {
    try {
      // Each expression uses the cached Class if set, otherwise loads it through classForName and
      // stores it for the following lines.
      getJrppHostMethod = ((remoteHelperClass != null) ? remoteHelperClass : (remoteHelperClass = classForName("jrun.servlet.jrpp.JRunProxyClusterHelperRemote"))).getMethod("getJrppHost");
      getJrppPortMethod = ((remoteHelperClass != null) ? remoteHelperClass : (remoteHelperClass = classForName("jrun.servlet.jrpp.JRunProxyClusterHelperRemote"))).getMethod("getJrppPort");
      getPeersMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("getPeers");
      getRemoteHostIPMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("getRemoteHostIP");
      getRemoteHostNameMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("getRemoteHostName");
      getRemoteServerNameMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("getRemoteServerName");
      getSequenceMethod = ((remoteHelperClass != null) ? remoteHelperClass : (remoteHelperClass = classForName("jrun.servlet.jrpp.JRunProxyClusterHelperRemote"))).getMethod("getSequence");
      getServerInfoMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("getServerInfo");
      // invoke is looked up with Invocation as its parameter type, since getMethod matches by name
      // and parameter types.
      invokeMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("invoke",new Class[] {((invocationClass != null) ? invocationClass : (invocationClass = classForName("solberel.rmi.Invocation")))});
      isServerReadyMethod = ((remoteHelperClass != null) ? remoteHelperClass : (remoteHelperClass = classForName("jrun.servlet.jrpp.JRunProxyClusterHelperRemote"))).getMethod("isServerReady");
      killRemoteServerMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("killRemoteServer");
      numPeersMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("numPeers");
      // setSequence is matched with the primitive int type, not Integer.
      setSequenceMethod = ((remoteHelperClass != null) ? remoteHelperClass : (remoteHelperClass = classForName("jrun.servlet.jrpp.JRunProxyClusterHelperRemote"))).getMethod("setSequence",new Class[] {Integer.TYPE});
      toStubMethod = ((clusterableServiceClass != null) ? clusterableServiceClass : (clusterableServiceClass = classForName("solberel.cluster.ClusterableService"))).getMethod("toStub");
    }
    catch (NoSuchMethodException e) {
      // A missing method is turned into an Error, so class initialization fails and the stub
      // cannot be used.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be called inside
   * the initializer's expressions.
   */
  static Class classForName(String className) {
    try {
        return Class.forName(className);
    }catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
