/*
 * Resolves a remote client's named method call against an EJB container and runs it there. invoke
 * finds the container by name and switches the thread's context class loader to the container's.
 * It then looks the method up in two caches keyed by container hash code, method name and
 * signature. On a miss it searches the home class, then the remote class, then
 * EntityCollectionInterface, and caches the hit. Home methods go to invokeHomeMethod and all
 * others to invokeObjectMethod; the result is stored on the same invocation object, which is
 * returned, and the caller's class loader is restored on every exit.
 */
package jrun.ejb.invocation;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import jrun.ejb.ApplicationExceptionWrapper;
import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityCollectionInterface;
import jrun.ejb.InternalException;

import solberel.cluster.ClusterManager;
import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.util.MethodUtils;

public class RemoteInvocationProxyImpl extends AbstractInvocationProxy implements RemoteInvocationProxy {
    /**
     * One shared instance, handed to every returned invocation when the process is not clustered.
     */
    private static ArrayList emptyList = new ArrayList();
    /**
     * Holds only methods found on the home class; a hit here is what marks a call as a home
     * method.
     */
    private transient Map homeMethodCache = Collections.synchronizedMap(new HashMap());
    /**
     * Holds methods found on the remote class or on EntityCollectionInterface; it is checked
     * before homeMethodCache for the same key.
     */
    private transient Map methodCache = Collections.synchronizedMap(new HashMap());
    
    public RemoteInvocationProxyImpl() {}

    public EJBInvocation invoke(EJBInvocation invocation, String containerName) throws CreateException, FinderException, RemoteException, RemoveException, ApplicationExceptionWrapper {
	Method method = null;
	boolean isHomeMethod = false;
	ClientInvokableContainer container = null;
	Logger logger = JRun.getLogger();
	// Saved so the finally block can put back the caller's loader after it is replaced by the
	// container's.
	ClassLoader origCL = Thread.currentThread().getContextClassLoader();

        try {
            container = (ClientInvokableContainer)findContainer(containerName);
            // Switched before method lookup and the container call, so both run with the
            // container's loader as context loader.
            Thread.currentThread().setContextClassLoader(container.getClassLoader());
            // Plain concatenation with no separator: a container hash of 42, name "find" and
            // signature sig give "42find" followed by sig.
            String key = container.hashCode() + invocation.getMethodName() + invocation.getSignature();
            method = (Method)methodCache.get(key);
	    if (method == null) {
		method = (Method)homeMethodCache.get(key);
		if (method != null) { isHomeMethod = true; }
	    }
	    if (method == null) {
		Class[] argTypes;
		// With no arguments an empty type array is used whatever the signature says, so only a
		// no-argument overload can match.
		if (invocation.getArgs() == null) {
		    argTypes = new Class[0];
		}
		else {
		    argTypes = MethodUtils.getClassesFromSignature(invocation.getSignature());
		}
		try {
		    //
		    //check home first.
		    //
		    method = container.getHomeClass().getMethod(invocation.getMethodName(), argTypes);
		    isHomeMethod = true;
		    homeMethodCache.put(key, method);
		}
		catch (NoSuchMethodException nsm) {
		    try {
			method = container.getRemoteClass().getMethod(invocation.getMethodName(), argTypes);
			methodCache.put(key, method);
		    }
		    catch (NoSuchMethodException nsm2) {
			try {
                            // Last fallback; a method found here is cached and dispatched like a
                            // remote-interface method, through invokeObjectMethod.
                            method = EntityCollectionInterface.class.getMethod(invocation.getMethodName(), argTypes);
                            methodCache.put(key, method);
			}
			catch (NoSuchMethodException nsm3) {
                            // Reports the home-class miss; as a checked exception it reaches the
                            // catch (Exception) below and leaves as InternalException.
                            throw nsm;
                        }
		    }
		}
	    }
	    // The container receives the resolved Method on the invocation rather than as a separate
	    // argument.
	    invocation.setMethod(method);
	    if (isHomeMethod) {
		Object object = container.invokeHomeMethod(invocation);
		invocation.setMethodResult(object);
	    }
	    else {
		Object object = container.invokeObjectMethod(invocation);
		invocation.setMethodResult(object);
	    }
        } catch (NoSuchObjectException noSuchObjectException) {
            // Once the container is known its own logger replaces the JRun logger; the same switch
            // is made in each logging catch below.
            if (container != null) { logger = container.getLogger(); }
	    if (logger.isErrorEnabled()) { logger.logError(noSuchObjectException); }
	    // NoSuchObjectException is a RemoteException subclass, so this catch must come first; here
	    // it is logged and wrapped instead of passed through as-is.
	    throw new InternalException(noSuchObjectException);
        } catch(CreateException createException) {
	    // Bean-level EJB exceptions are rethrown unchanged and are not logged.
	    throw createException;
        } catch(FinderException finderException) {
	    throw finderException;
        } catch(RemoteException remoteException) {
            if (container != null) { logger = container.getLogger(); }
	    if (logger.isErrorEnabled()) { logger.logError(remoteException); }
	    throw remoteException;
        } catch(RemoveException removeException) {
	    throw removeException;
        } catch(ApplicationExceptionWrapper appException) {
	    throw appException;
        } catch (RuntimeException runtimeException) {
            if (container != null) { logger = container.getLogger(); }
	    if (logger.isErrorEnabled()) {
		logger.logError(runtimeException);
	    }
	    // Runtime failures reach the client as RemoteException, keeping the original message and
	    // cause.
	    throw new RemoteException(runtimeException.getMessage(), runtimeException);
        } catch (Exception exception) {
            if (container != null) { logger = container.getLogger(); }
	    if (logger.isErrorEnabled()) {
		logger.logError(exception);
	    }
	    throw new InternalException(exception);
        } catch (Throwable throwable) {
            if (container != null) { logger = container.getLogger(); }
	    if (logger.isErrorEnabled()) {
		logger.logError(throwable);
	    }
	    throw new InternalException(throwable);
        } finally {
            Thread.currentThread().setContextClassLoader(origCL);
        }
	// Runs only after a normal return; when not clustered the known services become the shared
	// empty list.
	if (ClusterManager.PROCESS_CLUSTERED == false) {
	    invocation.setKnownServices(emptyList);
	}
	return invocation;
    }
}
