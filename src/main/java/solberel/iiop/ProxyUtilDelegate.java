package solberel.iiop;

import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import solberel.rmi.RemoteInvocationHandler;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Proxy to the system UtilDelegate (the ORB's) that lets EJB proxies travel over IIOP: where a
 * value is sent (writeAny) a proxy goes by value in a RemoteProxyHolder, which readAny opens; where
 * a remote reference is sent, a proxy goes as the IIOP stub of its server.
 */
public class ProxyUtilDelegate implements UtilDelegate {

  private UtilDelegate systemUtil = com.sun.corba.ee.impl.javax.rmi.CORBA.Util.getInstance();

  private static boolean isEJBProxy(Object o) {
    return o != null && Proxy.isProxyClass(o.getClass()) &&
      Proxy.getInvocationHandler(o) instanceof RemoteInvocationHandler;
  }

  public void writeAny(OutputStream out, Object obj) {
    if (isEJBProxy(obj)) {
      obj = new RemoteProxyHolder(obj);
    }
    systemUtil.writeAny(out, obj);
  }

  public Object readAny(InputStream in) {
    Object obj = systemUtil.readAny(in);
    if (obj instanceof RemoteProxyHolder) {
      obj = ((RemoteProxyHolder)obj).getProxy();
    }
    return obj;
  }

  public void writeRemoteObject(OutputStream out, Object obj) {
    if (isEJBProxy(obj)) {
      obj = ORBManager.getIIOPStub(obj);
    }
    systemUtil.writeRemoteObject(out, obj);
  }

  public void writeAbstractObject(OutputStream out, Object obj) {
    systemUtil.writeAbstractObject(out, obj);
  }

  public RemoteException mapSystemException(SystemException ex) {
    return systemUtil.mapSystemException(ex);
  }

  public void registerTarget(Tie tie, Remote target) {
    systemUtil.registerTarget(tie, target);
  }

  public void unexportObject(Remote target) throws NoSuchObjectException {
    systemUtil.unexportObject(target);
  }

  public Tie getTie(Remote target) {
    return systemUtil.getTie(target);
  }

  public ValueHandler createValueHandler() {
    return systemUtil.createValueHandler();
  }

  public String getCodebase(Class clz) {
    return systemUtil.getCodebase(clz);
  }

  public Class loadClass(String className, String remoteCodebase, ClassLoader loader)
    throws ClassNotFoundException {
    return systemUtil.loadClass(className, remoteCodebase, loader);
  }

  public boolean isLocal(Stub stub) throws RemoteException {
    return systemUtil.isLocal(stub);
  }

  public RemoteException wrapException(Throwable orig) {
    return systemUtil.wrapException(orig);
  }

  public Object copyObject(Object obj, ORB orb) throws RemoteException {
    return systemUtil.copyObject(obj, orb);
  }

  public Object[] copyObjects(Object[] obj, ORB orb) throws RemoteException {
    return systemUtil.copyObjects(obj, orb);
  }
}
