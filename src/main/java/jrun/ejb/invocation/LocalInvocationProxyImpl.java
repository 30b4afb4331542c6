/*
 * Shared instance that runs local-interface EJB calls inside the same JVM. invoke finds the
 * container registered under the bean name and rebuilds the argument types from the invocation's
 * signature. It then resolves the method against the local home interface, the local interface,
 * and EntityCollectionInterface, in that order. Home methods go to invokeHomeMethod and all others
 * to invokeObjectMethod. The result is stored in the invocation, while thrown exceptions are
 * logged, rethrown, or wrapped depending on their type.
 */
package jrun.ejb.invocation;

import java.lang.reflect.Method;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

import jrun.ejb.ApplicationExceptionWrapper;
import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.EntityCollectionInterface;

import solberel.util.MethodUtils;

public class LocalInvocationProxyImpl
    extends AbstractInvocationProxy
    implements LocalInvocationProxy {

    /**
     * The single shared instance; the private constructor also assigns it.
     */
    private static LocalInvocationProxyImpl invoker;
    
    public static LocalInvocationProxyImpl getInstance() {

        if (invoker == null) {
        	invoker = new LocalInvocationProxyImpl(); 
        }
            
        return invoker;
    }
    
    private LocalInvocationProxyImpl() {
    	invoker = this; 
    }

	public EJBInvocation invoke(EJBInvocation invocation, String ejbName)
		throws Throwable {
	
		Method method = null;
		boolean isHomeMethod = false;
		ClientInvokableContainer container =
			(ClientInvokableContainer) findContainer(ejbName);
	    
		Class [] argTypes = null;
	    
		// With no arguments only a no-arg method can match; otherwise the parameter types are
		// parsed from the signature string.
		if (invocation.getArgs() == null) {
			argTypes = new Class[]{};
		}
		else {
        	argTypes =
            	MethodUtils.getClassesFromSignature(
                	invocation.getSignature());
    	}
        
     	// Try to find the method in the local home, then in the local
     	// interface. If we can't find it anywhere, then let's
     	// just throw the "NoSuchMethodException".
     	try
    	{
			// The home interface wins: a name and parameter list present on both interfaces is
			// treated as a home method.
			method = container.getLocalHomeClass().getMethod(
				invocation.getMethodName(), argTypes);
			isHomeMethod = true;
     	}
     	catch(NoSuchMethodException nsm)
     	{
			try
			{
				method = container.getLocalClass().getMethod(
					invocation.getMethodName(), argTypes);
			}
			catch(NoSuchMethodException nsm2)
			{
			    // Try to look in EntityCollectionInterface so
			    // that collection proxy can work in cmp2.0
			    try
			    {
				    method = EntityCollectionInterface.class.getMethod(
					    invocation.getMethodName(), argTypes);
				}
			    catch(NoSuchMethodException nsm3)
			    {
				    // Reports the first miss, from the home interface, rather than the later ones.
				    throw nsm;
				}
			}
     	}        

     	invocation.setMethod(method);
		try {
			if (isHomeMethod) {
				invocation.setMethodResult(
					container.invokeHomeMethod(invocation));
			}
			else {
				invocation.setMethodResult(
					container.invokeObjectMethod(invocation));
			}
		}
		catch (NoSuchObjectLocalException noSuchObjectLocalException) {
            // Caught ahead of EJBException, which it extends, so it is logged before being
            // rethrown.
            container.getLogger().logError(noSuchObjectLocalException);
			throw noSuchObjectLocalException;
		}
		catch (CreateException createException) {
			// These pass through unlogged; since EJBException is a RuntimeException, its clause
			// must stay above the RuntimeException one, or it would be logged and wrapped again.
			throw createException;
		}
		catch (FinderException finderException) {
			throw finderException;
		}
		catch (RemoveException removeException) {
			throw removeException;
		}
		catch (EJBException ejbException) {
			throw ejbException;
		}
        catch (ApplicationExceptionWrapper appException) {
            throw appException;
        }
		catch (RuntimeException runtimeException) {
            container.getLogger().logError(runtimeException);
            // Any other runtime exception is logged and wrapped in EJBException.
            throw new EJBException(runtimeException);
        }
				    
		catch (Exception exception) {
            // Remaining checked exceptions and Errors are logged and rethrown unwrapped.
            container.getLogger().logError(exception);
			throw exception;
		}
		catch (Throwable throwable) {
            container.getLogger().logError(throwable);
			throw throwable;
		}

		return invocation;
    }
}
