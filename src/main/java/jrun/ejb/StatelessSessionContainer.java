/*
 * Runs a stateless session bean deployment. Each lifecycle call (init, start, stop and destroy)
 * switches the thread's context class loader to the container's loader and delegates to the
 * superclass. It then works on the interceptors and restores the caller's loader in a finally
 * block. init also builds a SimpleInstancePool sized from the session metadata. mapHomeMethods and
 * mapObjectMethods build tables that route each interface method either to a handler on this class
 * taking one EJBInvocation or to the bean-class method with the same signature. The handlers
 * follow stateless rules: create returns a proxy without building a bean, and there is no primary
 * key.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.portable.JRunEJBMetaData;

import solberel.util.RB;
import solberel.util.Trace;

public class StatelessSessionContainer extends ClientInvokableContainer
{
    public void init() throws Exception
    {
	// The caller's loader is kept so the finally block can put it back even when initialization
	// throws.
	ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
	// The container's loader stays current for the whole sequence, so classes loaded by the
	// superclass, the interceptors and the pool resolve against it.
	Thread.currentThread().setContextClassLoader(getClassLoader());
	
        try
        {
            //start container kernel
            super.init();

            //init interceptors
            initInterceptors();

            //create instance pool based on metadata
            instancePool = new SimpleInstancePool(this);

	    // The cast requires this container's metadata to be session metadata; any other type
	    // throws ClassCastException after the pool exists but before its sizes are set.
	    SessionMetaData sessMetaData = (SessionMetaData)getEJBMetaData();

            //set instance pool max
            instancePool.setMaxSize(sessMetaData.getMaxInstancePoolSize());

            //set instance pool min
            instancePool.setMinSize(sessMetaData.getMinInstancePoolSize());
        }
	finally
	{
	    Thread.currentThread().setContextClassLoader(origLoader);		
	}
    }
    
    /**
     * Uses the same loader swap as init; the superclass starts before the interceptors.
     */
    public void start() throws Exception
    {
	ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
	Thread.currentThread().setContextClassLoader(getClassLoader());

	try
	{
	    super.start();
	    startInterceptors();
	}
	finally
	{
	    Thread.currentThread().setContextClassLoader(origLoader);
	}
    }

    /**
     * The superclass stops first and the interceptors after it, the same order start uses.
     */
    public void stop() throws Exception
    {
	ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
	Thread.currentThread().setContextClassLoader(getClassLoader());

	try
	{
	    super.stop();
	    stopInterceptors();
	}
	finally
	{
	    Thread.currentThread().setContextClassLoader(origLoader);
	}
    }

    /**
     * The caller's loader is restored whatever the superclass or the interceptor teardown throws.
     */
    public void destroy() throws Exception
    {

	ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
	Thread.currentThread().setContextClassLoader(getClassLoader());
	
	try
	{
	    super.destroy();
	    destroyInterceptors();
	}
	finally
	{
	    Thread.currentThread().setContextClassLoader(oldCl);
	}
    }

    /**
     * Routes home methods by name alone. create, getEJBMetaData, getHomeHandle and remove go to
     * createHome, getEJBMetaDataHome, getHomeHandleHome and removeHome. Other methods are logged
     * as unmapped unless javax.ejb.EJBHome declares them. A missing handler or a class-loading
     * error is logged for that method and the loop moves on. Any other exception is logged, ends
     * the loop and is not rethrown.
     */
    protected void mapHomeMethods (Method[] method) throws NoSuchMethodException
	{
	    try
	    {
		// Every handler is looked up with this one parameter list, so each overload named create,
		// whatever its parameters, maps to the same createHome.
		Class[] args = new Class[] {EJBInvocation.class};
		for(int i = 0; i < method.length; i++)
		    {
			String methodName = method[i].getName();
			try
			    {
				if (methodName.equals("create"))
				    homeMethodMap.put(method[i], getClass().getMethod("createHome", args));
				else if (methodName.equals("getEJBMetaData"))
				    homeMethodMap.put(method[i], getClass().getMethod("getEJBMetaDataHome", args));
				else if (methodName.equals("getHomeHandle"))
				    homeMethodMap.put(method[i], getClass().getMethod("getHomeHandleHome", args));
				else if (methodName.equals("remove"))
				    homeMethodMap.put(method[i], getClass().getMethod("removeHome", args));
				else if (!(method[i].getDeclaringClass().getName().
					   equals("javax.ejb.EJBHome")))
				    getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped",methodName));
			    }
			catch (NoSuchMethodException nsme)
			    {
				getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped",methodName));
			    }
			catch (NoClassDefFoundError ncdfe)
			    {
				getLogger().logError(RB.getString(this, "Container.DependentClassNotFound",methodName));
			    }
		    }
		if (Trace.ejb) Trace.trace("Set Home Method Map in StatelessSessionContainer");
	    }
	catch (Exception ex)
	    {
		// Entries put before the failure stay in homeMethodMap; the caller gets no exception.
		getLogger().logError(ex.getMessage(), ex);
	    }

    }

    //map EJBObject or EJBLocalObject methods to the session bean class
    protected void mapObjectMethods(Method[] method)
    {
	// Methods that EJBObject or EJBLocalObject declare go to same-named container handlers taking
	// an EJBInvocation. Every other method goes to the bean-class method with identical parameter
	// types. A lookup failure is logged and leaves that method unmapped while the loop continues.
	Class[] args = new Class[] {EJBInvocation.class};		
		
	for(int i = 0; i < method.length; i++)
	{
	    String methodName = method[i].getName();
	    try
	    {
		String declaringClass = method[i].getDeclaringClass().getName();
		// The declaring class, not the name, separates framework methods such as remove or
		// getHandle from the bean's own business methods.
		if (declaringClass.equals("javax.ejb.EJBObject") ||
		    declaringClass.equals("javax.ejb.EJBLocalObject"))
		    objectMethodMap.put(method[i], getClass().getMethod(methodName, args));
		else
		    objectMethodMap.put(method[i], getBeanClass().getMethod(methodName, method[i].getParameterTypes()));		
	    }
	    catch(NoSuchMethodException ex)
	    {
		getLogger().logError(RB.getString(this, "Container.ObjectMethodNotMapped", methodName));
	    }
	    catch(NoClassDefFoundError ncdfe)
	    {
		getLogger().logError(RB.getString(this, "Container.DependentClassNotFound", methodName));
	    }
	}
    }

    /**
     * Local calls get metadata built around the local-home proxy and remote calls around the
     * remote-home proxy. Both are cast to EJBHome, and both branches pass true along with
     * getHomeClass and getRemoteClass.
     */
    public EJBMetaData getEJBMetaDataHome(EJBInvocation invocation) throws RemoteException
    {
	JRunEJBMetaData ejbMetaData;
	if (invocation.isLocal())
	    ejbMetaData = new JRunEJBMetaData((EJBHome)ejbLocalHomeProxy,
					      true, getHomeClass(),
					      getRemoteClass());
	else
	    ejbMetaData = new JRunEJBMetaData((EJBHome)ejbHomeProxy,
					      true, getHomeClass(),
					      getRemoteClass());
	return ejbMetaData;
    }

    /**
     * Session beans have no identity, so every getPrimaryKey call fails with a RemoteException.
     */
    public Object getPrimaryKey(EJBInvocation invocation) throws Throwable
    {
	throw new RemoteException(RB.getString(this, "SessionContainer.NoPrimaryKey"));
    }

    /**
     * Runs ejbRemove on the bean bound to this invocation, under the EJB_REMOVE operation with the
     * transaction type configured for a no-argument ejbRemove, then lowers the active count that
     * createHome raised.
     */
    public void remove(EJBInvocation invocation) throws RemoteException, RemoveException
    {
	Instance instance = invocation.getInstance();
	SessionBean sessionBean = (SessionBean)instance.getEnterpriseBean();
	
	byte methodTransactionType =
	    getEJBMetaData().getMethodTransactionType("ejbRemove",
						      new Class[0],
						      true);
	
	// operation 2: ejbRemove
	instance.setOperation(Operations.EJB_REMOVE, methodTransactionType);
	
	try
	{
	    sessionBean.ejbRemove();
	}
	finally
	{
	    // Cleared in finally so a throwing ejbRemove does not leave the instance marked as inside
	    // ejbRemove.
	    instance.unsetOperation();
	}
	
	// Sits after the try rather than in finally, so the count is not lowered when ejbRemove
	// throws.
	decrementActive();
    }
    
    /**
     * Counts one more active client and returns a proxy with a null identity that carries the
     * caller's security ID and local flag; no bean instance is built here.
     */
    public Object createHome(EJBInvocation invocation) throws Exception
    {		
	incrementActive();
	
	//new StatelessSession Proxy
	Object proxy =  EJBProxyFactory.createInstanceProxy(this, null,
						invocation.getSecurityID(),
						invocation.isLocal());
	return proxy;
    }

    /**
     * Returns without doing anything only when the first argument is a Handle; any other first
     * argument throws RemoveException, and an empty argument array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void removeHome(EJBInvocation invocation) throws RemoteException, RemoveException
    {
	Object[] args = invocation.getArgs();
	if (!(args[0] instanceof Handle))
	    throw new RemoveException(RB.getString(this, "Session.RemoveNotSupported"));
    }
    
}
