/*
 * Client-side RMI proxy for a remote JMS server connection. Each interface method packs its
 * arguments into an Object array and passes them to the RemoteRef given at construction, along
 * with a cached reflective Method and a fixed hash. It then casts or unboxes whatever comes back.
 * The static initializer looks up all nine Method objects on RemoteJmsServerConnectionIfc when the
 * class loads, so every call depends on that lookup having succeeded.
 */
package jrun.jms.core.server.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Enumeration;

import javax.jms.JMSException;

public final class RmiJmsServerConnection_Stub
    extends RemoteStub
    implements RemoteJmsServerConnectionIfc, Remote {

    /**
     * The RemoteRef given here becomes the inherited ref field, and every remote call below goes
     * through it.
     */
    public RmiJmsServerConnection_Stub(RemoteRef ref) {
	super(ref);
    }

    /**
     * Fixed serialization version for the stub; if it changes, a serialized stub can no longer be
     * read by code that has the other value.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Loads a class by name for the static initializer and turns a missing class into
     * NoClassDefFoundError, an Error that needs no throws clause.
     */
    static Class class$(String className) {
	try {
	    return (Class.forName(className));
	}
	catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    public void close() throws RemoteException, JMSException {
	try {
	    // A null argument array means the remote method takes no parameters; the long identifies
	    // the method to the server side of RemoteRef.invoke.
	    ref.invoke(this, closeMethod, null, -4742752445160157748L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    // The catch order matters: runtime exceptions, RemoteException and JMSException are
	    // rethrown unchanged, and only other checked exceptions reach this wrapper.
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public RemoteJmsServerSessionIfc createSession(int p1, boolean p2)
	throws RemoteException, JMSException {
	try {
	    // The int and boolean are boxed because invoke takes an Object array; their order must
	    // match the (int, boolean) signature resolved for createSessionMethod.
	    Object obj =
		ref.invoke(this, createSessionMethod,
			   new Object[]{ new Integer(p1), 
					 new Boolean(p2) },
			   4255432295562771116L);
	    // If the reply is not a session interface, the cast throws ClassCastException, which the
	    // RuntimeException clause rethrows as is.
	    return ((RemoteJmsServerSessionIfc) obj);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public void deleteSession(RemoteJmsServerSessionIfc p1)
	throws RemoteException, JMSException {
	try {
	    // The session reference is sent as the only argument; its parameter type is the session
	    // interface resolved in the static initializer.
	    ref.invoke(this, deleteSessionMethod, new Object[]{ p1 },
		       -3990980935632913923L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public String getConnectionId() throws RemoteException {
	try {
	    Object obj = 
		ref.invoke(this, getConnectionIdMethod, null, -67907180346059933L);
	    return ((String) obj);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    // getConnectionId declares no JMSException, so any checked exception other than
	    // RemoteException is wrapped here.
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public int getSessionCount() throws RemoteException, JMSException {
	try {
	    Object obj = 
		ref.invoke(this, getSessionCountMethod, null, 4003331849825552138L);
	    // The count comes back boxed as an Integer; a null reply would throw NullPointerException
	    // at intValue.
	    return (((Integer) obj).intValue());
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public Enumeration getSessions() throws RemoteException, JMSException {
	try {
	    Object obj = 
		ref.invoke(this, getSessionsMethod, null, 3115106502219111189L);
	    return ((Enumeration) obj);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public void ping() throws RemoteException {
	try {
	    // Returns normally only if the remote call completes; a failure to reach the server
	    // surfaces as RemoteException.
	    ref.invoke(this, pingMethod, null, 5866401369815527589L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public void start() throws RemoteException, JMSException {
	try {
	    ref.invoke(this, startMethod, null, -8025343665958530775L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    public void stop() throws RemoteException, JMSException {
	try {
	    ref.invoke(this, stopMethod, null, -2856118408655404442L);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (JMSException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }

    /**
     * Cached once by the static initializer and passed to every invoke call, so none of them is
     * looked up again per call.
     */
    private static Method closeMethod;
    private static Method createSessionMethod;
    private static Method deleteSessionMethod;
    private static Method getConnectionIdMethod;
    private static Method getSessionCountMethod;
    private static Method getSessionsMethod;
    private static Method pingMethod;
    private static Method startMethod;
    private static Method stopMethod;
    /**
     * These stay null until first needed; each lookup below fills them, so every interface is
     * loaded by name at most once.
     */
    static Class remoteJmsServerConnectionIfcClass;
    static Class remoteJmsServerSessionIfcClass;

    static {
	try {
	    // Once this first lookup assigns remoteJmsServerConnectionIfcClass, the later lookups take
	    // the non-null branch and reuse it.
	    closeMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("close", new Class[] {  });
	    createSessionMethod = 
		(remoteJmsServerConnectionIfcClass != null ? 
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("createSession", new Class[] { Integer.TYPE, Boolean.TYPE });
	    // deleteSession is resolved by its single parameter of the session interface type, which
	    // is loaded the same lazy way.
	    deleteSessionMethod = 
		(remoteJmsServerConnectionIfcClass != null ? 
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("deleteSession", new Class[] { (remoteJmsServerSessionIfcClass != null ? 
							 remoteJmsServerSessionIfcClass : 
							 (remoteJmsServerSessionIfcClass = 
							  class$("jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc"))) });
	    getConnectionIdMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("getConnectionId", new Class[] {  });
	    getSessionCountMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("getSessionCount", new Class[] {  });
	    getSessionsMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("getSessions", new Class[] {  });
	    pingMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("ping", new Class[] {  });
	    startMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("start", new Class[] {  });
	    stopMethod = 
		(remoteJmsServerConnectionIfcClass != null ?
		 remoteJmsServerConnectionIfcClass : 
		 (remoteJmsServerConnectionIfcClass = 
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc"))).
		getMethod("stop", new Class[] {  });
	} catch (NoSuchMethodException ex) {
	    // If any method is missing from the interface, class initialization fails with an Error,
	    // so the stub cannot be used at all.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }
}
