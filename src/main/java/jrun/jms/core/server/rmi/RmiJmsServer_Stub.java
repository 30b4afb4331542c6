/*
 * Client-side RMI proxy for a remote JMS server that creates connections. Each of the two
 * createConnection overloads sends its String arguments through the RemoteRef given at
 * construction, using its own cached Method and hash, and casts the reply to
 * RemoteJmsServerConnectionIfc. The static initializer resolves both overloads on
 * RemoteJmsServerIfc by parameter types when the class loads.
 */
package jrun.jms.core.server.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.JMSException;

public final class RmiJmsServer_Stub
    extends RemoteStub
    implements RemoteJmsServerIfc, Remote {

    public RmiJmsServer_Stub(RemoteRef ref) {
	super(ref);
    }

    private static final long serialVersionUID = 2;
    
    static Class class$(String className) {
	try {
	    return (Class.forName(className));
	}
	catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    /**
     * Sends only the id; checked exceptions other than RemoteException and JMSException are
     * wrapped in UnexpectedException.
     */
    public RemoteJmsServerConnectionIfc createConnection(String id)
	throws RemoteException, JMSException {
	try {
	    Object obj = 
		ref.invoke(this, createConnectionMethod0, 
			   new Object[]{ id }, 
			   6980420890633356804L);
	    return ((RemoteJmsServerConnectionIfc) obj);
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

    public RemoteJmsServerConnectionIfc createConnection(String name,
							 String password,
							 String id)
	throws RemoteException, JMSException {
	try {
	    // Arguments go in the order name, password, id, to match the three-String signature
	    // resolved for createConnectionMethod1.
	    Object obj =
		ref.invoke(this, createConnectionMethod1,
			   new Object[]{ name, password, id },
			   4857057235336146411L);
	    return ((RemoteJmsServerConnectionIfc) obj);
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
     * Suffix 0 is the one-String overload and suffix 1 the three-String overload.
     */
    private static Method createConnectionMethod0;
    private static Method createConnectionMethod1;

    static Class remoteJmsServerIfcClass;
    /**
     * Shared cache for the String class, filled by the first lookup that needs it.
     */
    static Class stringClass;
    static {
	try {
	    createConnectionMethod0 = 
		(remoteJmsServerIfcClass != null ?
		 remoteJmsServerIfcClass : 
		 (remoteJmsServerIfcClass =
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerIfc"))).
		    getMethod("createConnection", new Class[] { (stringClass != null ? stringClass : (stringClass = class$("java.lang.String"))) });
	    createConnectionMethod1 = 
		(remoteJmsServerIfcClass != null ?
		 remoteJmsServerIfcClass : 
		 (remoteJmsServerIfcClass =
		  class$("jrun.jms.core.server.rmi.RemoteJmsServerIfc"))).
		    getMethod("createConnection", new Class[] { 
			(stringClass != null ? stringClass : (stringClass = class$("java.lang.String"))), 
			(stringClass != null ? stringClass : (stringClass = class$("java.lang.String"))), 
			(stringClass != null ? stringClass : (stringClass = class$("java.lang.String"))) });
	} catch (NoSuchMethodException ex) {
	    // If either overload is missing from the interface, class initialization fails.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }
}
