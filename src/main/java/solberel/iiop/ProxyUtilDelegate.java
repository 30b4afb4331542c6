package solberel.iiop;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import solberel.rmi.RemoteInvocationHandler;

import org.omg.CORBA.portable.OutputStream;

/**
 * Proxy to the system UtilDelegate (the ORB's) that lets EJB proxies travel over IIOP: where a
 * value may be sent (writeAny, writeAbstractObject) a proxy goes by value in a RemoteProxyHolder,
 * which gives the proxy back when it is read; where a remote reference is sent, a proxy goes as the
 * IIOP stub of its server. The ORB's ties and streams call its Util directly, so a new delegate
 * also takes the place of that one.
 */
public class ProxyUtilDelegate extends com.sun.corba.ee.impl.javax.rmi.CORBA.Util {

  /**
   * This sets the ORB Util's static "instance" field to this delegate, so the ORB's direct calls
   * reach it too. The delegate constructed last wins.
   */
  public ProxyUtilDelegate() {
    try {
      Field instance = com.sun.corba.ee.impl.javax.rmi.CORBA.Util.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, this);
    } catch (Exception e) {
      // If the field cannot be found or set, construction fails.
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Only java.lang.reflect proxies whose handler is a RemoteInvocationHandler count. Null and
   * every other object pass through unchanged.
   */
  private static boolean isEJBProxy(Object o) {
    return o != null && Proxy.isProxyClass(o.getClass()) &&
      Proxy.getInvocationHandler(o) instanceof RemoteInvocationHandler;
  }

  public void writeAny(OutputStream out, Object obj) {
    if (isEJBProxy(obj)) {
      obj = new RemoteProxyHolder(obj);
    }
    super.writeAny(out, obj);
  }

  public void writeAbstractObject(OutputStream out, Object obj) {
    if (isEJBProxy(obj)) {
      obj = new RemoteProxyHolder(obj);
    }
    super.writeAbstractObject(out, obj);
  }

  public void writeRemoteObject(OutputStream out, Object obj) {
    if (isEJBProxy(obj)) {
      // The receiver gets a remote reference to the proxy's server, not the proxy itself.
      obj = ORBManager.getIIOPStub(obj);
    }
    super.writeRemoteObject(out, obj);
  }
}
