/*
 * A PortableRemoteObjectDelegate that forwards every call to the system implementation, which it
 * loads by class name. narrow is the one exception: it first unwraps the server's own proxy types
 * and only then falls back to the system delegate. The first narrow call also replaces the private
 * static delegate field of javax.rmi.CORBA.Util with a ProxyUtilDelegate through reflection, so
 * that later Util calls go through it.
 */
package solberel.iiop;

import java.lang.reflect.Field;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Util;

import solberel.util.Trace;

/**
 * Proxy to the System PortableRemoteObjectDelegate.
 */
public class ProxyPortableRemoteObjectDelegate
  implements PortableRemoteObjectDelegate {

  private static final String DEFAULT_PORTABLE_REMOTE_OBJECT_DELEGATE =
                                     "com.sun.corba.ee.impl.javax.rmi.PortableRemoteObject";
  private PortableRemoteObjectDelegate systemPROD;
  private static boolean utilDelegateSet = false;

  /**
   * Each reflective failure is rethrown as a matching linkage Error with no message, whose
   * getRootCause returns the original exception.
   */
  public ProxyPortableRemoteObjectDelegate() {
    try {
      systemPROD =
        (PortableRemoteObjectDelegate)Class.forName(
          DEFAULT_PORTABLE_REMOTE_OBJECT_DELEGATE).
        newInstance();
    } catch (final InstantiationException e) {
      throw new InstantiationError() {
        public Throwable getRootCause() {
          return e;
        }
      };
    } catch (final IllegalAccessException e) {
      throw new IllegalAccessError() {
        public Throwable getRootCause() {
          return e;
        }
      };
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError() {
        public Throwable getRootCause() {
          return e;
        }
      };
    }
  }

  public Object narrow(Object o, Class aClass) throws ClassCastException {

    // The flag is read without locking; setUtilDelegate is synchronized, so concurrent first calls
    // run it one after another.
    if (!utilDelegateSet) {
      setUtilDelegate();
    }
    if (Trace.iiop) {
      Trace.trace("Narrowing [" + o + "] to [" + aClass);
    }
    // A holder's proxy is returned without checking it against aClass.
    if (o instanceof RemoteProxyHolder) {
      return ((RemoteProxyHolder)o).getProxy();
    } else {
      if (o instanceof RMIIIOPProxy) {
        // for IIOP you must do the check manually
        try {
          RMIIIOPProxy proxy = (RMIIIOPProxy)o;
          Object p = proxy.getProxy(); // this might throw remote exception

          // The proxy is returned only if it already implements aClass. Otherwise, or after a
          // RemoteException, narrowing falls through to the system delegate with the original
          // object.
          if (aClass.isInstance(p)) {
            return p;
          }
        } catch (RemoteException me) {
          System.err.println(me.getMessage());
          me.printStackTrace();
        }

      }
    }
    return systemPROD.narrow(o, aClass);

  }


  public void connect(Remote remote, Remote remote1) throws RemoteException {
    systemPROD.connect(remote, remote1);
  }

  public void unexportObject(Remote remote) throws NoSuchObjectException {
    systemPROD.unexportObject(remote);

  }

  public Remote toStub(Remote remote) throws NoSuchObjectException {
    return systemPROD.toStub(remote);
  }

  public void exportObject(Remote remote) throws RemoteException {
    systemPROD.exportObject(remote);
  }

  private static synchronized void setUtilDelegate() {
    try {
      final Field f = Util.class.getDeclaredField("utilDelegate");

      // setAccessible runs inside doPrivileged, so the permission check is made against this
      // class's protection domain rather than its callers'.
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          f.setAccessible(true);
          return null;
        }
      });

      f.set(null, new ProxyUtilDelegate());
    } catch (NoSuchFieldException e) {
    } catch (SecurityException e) {
      // Prints this class's code source location and rethrows. The flag stays false, so the next
      // narrow tries again.
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          System.err.println("Please set all perms on codebase: " +
                             ProxyPortableRemoteObjectDelegate.class.
                             getProtectionDomain().
                             getCodeSource().getLocation().getFile());
          return null;
        }
      });
      throw e;
    } catch (IllegalAccessException e) {
    }
    // Also reached after NoSuchFieldException or IllegalAccessException, so those failures are not
    // retried.
    utilDelegateSet = true;
  }

}
