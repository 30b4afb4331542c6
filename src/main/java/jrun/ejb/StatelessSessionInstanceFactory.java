/*
 * Supplies stateless session bean instances to the container. getInstance reuses an idle pooled
 * instance or builds one through createInstance. It then binds the instance to the call: the
 * caller's security ID goes on the matching proxy, the principal is set, and instance and
 * invocation are linked both ways. createInstance follows the bean lifecycle in order: construct,
 * attach the context, setSessionContext, attach proxies and homes, ejbCreate. It records each step
 * as the instance's current operation with that step's configured transaction type, all under the
 * container's class loader.
 */
package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ServerException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.operations.SessionOperations;
import jrun.naming.SecureBinding;
import jrun.security.SimplePrincipal;

import solberel.util.RB;

public class StatelessSessionInstanceFactory
{

    /**
     * Get an EJBObject instance to perform work.  An instance is
     * gotten from pool or created.
     */
    public static Instance getInstance(EJBInvocation invocation,
				       StatelessSessionContainer container,
				       SimplePrincipal principal) throws Exception
    {
	// A null from the pool means no idle instance was available.
	Instance instance = container.getInstancePool().get();
	if(instance == null)
	    instance = createInstance(container);

	// Only the proxy on the side this call came from gets the caller's security ID; the other
	// side's proxy keeps whatever ID it last had.
	if (invocation.isLocal())
	    ((SecureBinding)instance.getInstanceContext().getEJBLocalObject()).setSecurityID(invocation.getSecurityID());
	else
	    ((SecureBinding)instance.getInstanceContext().getEJBObject()).setSecurityID(invocation.getSecurityID());
		    
	instance.setPrincipal(principal);        
	instance.setEJBInvocation(invocation);
	// The invocation can now reach its bean, and the instance can reach the current call.
	invocation.setInstance(instance);
	return instance;
    }
	
    /**
     * Reflection failures become a ServerException whose localized message names the bean class. A
     * missing public no-argument ejbCreate uses the MissingCreate key. A class that cannot be
     * instantiated, or a constructor or method that cannot be accessed, uses the instantiation
     * key. Exceptions thrown inside ejbCreate are unwrapped below instead.
     */
    public static Instance createInstance(StatelessSessionContainer container) throws Exception
    {
	Instance instance = null;
        ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(container.getClassLoader());
        try
	{
	    SessionMetaData metaData = (SessionMetaData)container.getEJBMetaData();
	
	    instance = new SessionInstance(metaData);

	    // The constructor step is keyed as "<init>" with no parameters, the reflective name of a
	    // constructor.
	    byte methodTransactionType =
		metaData.getMethodTransactionType("<init>",
						  new Class[0],
						  true);
	    // operation 0: constructor
	    instance.setOperation(Operations.CONSTRUCTOR,
				  methodTransactionType);
	    
	    // Class.newInstance needs an accessible no-argument constructor; its
	    // InstantiationException and IllegalAccessException reach the catch blocks below.
	    SessionBean bean = (SessionBean)container.getBeanClass().newInstance();
	
	    instance.setEnterpriseBean(bean);

	    // Set InstanceContext
	    SessionInstanceContext ic = 
		new SessionInstanceContext(instance,
					   instance.getOperations(),
					   container);
	    // The context is attached to the instance before setSessionContext hands the same object
	    // to the bean.
	    instance.setInstanceContext(ic);
	
	    // Call setSessionContext()
	    methodTransactionType =
		metaData.getMethodTransactionType("setSessionContext",
						  new Class[] { SessionContext.class },
						  true);
	    
	    // operation 4: setSessionContext
	    instance.setOperation(SessionOperations.SET_SESSION_CONTEXT,
				  methodTransactionType);
	    
	    bean.setSessionContext(ic);

	    // Remote proxy and home are set only when remote interfaces are declared, local ones only
	    // when local interfaces are; a bean may get both.
	    if (metaData.isRemoteInterfacesSupported())
		{    
		    // Created with null identity and security ID; getInstance sets the caller's security
		    // ID each time the instance is handed out.
		    EJBObject proxy = (EJBObject)EJBProxyFactory.
			createInstanceProxy (container, null, null, false);
		    ic.setEJBObject(proxy);
		    ic.setEJBHome((EJBHome)container.getEJBHome(null));
		}

	    if (metaData.isLocalInterfacesSupported())
		{
		    EJBLocalObject localProxy = (EJBLocalObject)EJBProxyFactory.
			createInstanceProxy (container, null, null, true);
		    ic.setEJBLocalObject(localProxy);
		    ic.setEJBLocalHome((EJBLocalHome)container.getEJBLocalHome(null));
		}

	    try
		{
		    // Call ejbCreate()
		    
		    methodTransactionType =
			metaData.getMethodTransactionType("ejbCreate",
							  new Class[0],
							  true);
		    
		    // operation 1: ejbCreate
		    instance.setOperation(Operations.EJB_CREATE,
					  methodTransactionType);
		    
		    // Found by reflection because SessionBean does not declare ejbCreate; it must be
		    // public with no parameters.
		    Method create = bean.getClass().getMethod("ejbCreate", new Class[]{});
		    create.invoke(bean, new Object[]{});
		}
	    catch (InvocationTargetException e)
		{
		    // If an EJBException was throw, don't wrapper it with an
		    // exception, just rethrow.
		
		    Throwable cause = e.getTargetException();
		    // An EJBException or checked exception from ejbCreate passes through unchanged, other
		    // runtime exceptions are wrapped in EJBException, and an Error is rethrown as it is.
		    if (cause instanceof  EJBException)
			{
			    throw (Exception) cause;
			}
		    else if (cause instanceof RuntimeException)
			throw new EJBException((Exception) cause);
		    else if (cause instanceof Exception)
			throw (Exception) cause;
		    else
			throw (Error) cause;
		}
	}
	catch(NoSuchMethodException e)
	{
	    String errorString = RB.getString(StatelessSessionInstanceFactory.class,
					      "SessionInstanceFactory.MissingCreate",
					      container.getBeanClass().getName());
	    throw new ServerException(errorString, e);
	}
	catch(InstantiationException e)
	{
	    String errorString = RB.getString(StatelessSessionInstanceFactory.class,
					      "SessionInstanceFactory.InstantiationException",
					      container.getBeanClass().getName());
	    throw new ServerException(errorString, e);
	}
	catch(IllegalAccessException e)
	{
	    // An illegal access reuses the instantiation message key.
	    String errorString = RB.getString(StatelessSessionInstanceFactory.class, "SessionInstanceFactory.InstantiationException",
					      container.getBeanClass().getName());
	    throw new ServerException(errorString, e);
	}
	finally
	{
	    // Runs on every exit, so the caller's loader comes back and no operation stays recorded on
	    // the instance.
	    Thread.currentThread().setContextClassLoader(origLoader);
	    
	    // Reset op
	    instance.unsetOperation();
	}
	
	// The instance has no principal or invocation yet; getInstance supplies both.
	return instance;
    }
}
