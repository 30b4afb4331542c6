package jrun.ejb.interceptors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;

import jrun.ejb.ApplicationExceptionWrapper;
import jrun.ejb.ClientInvokableContainer;
import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.operations.Operations;

import solberel.util.Trace;

/**
 * This interceptor invokes the target method on the container or on the bean instance.
 */
public class InvokerInterceptor extends AbstractInterceptor 
	implements InvokerInterceptorMBean {

	public InvokerInterceptor(EJBContainer container) {
		super(container);
		setName("InstanceInvoker");
	}
		
	/**
	 * Always throws, so callers never continue past it.
	 */
	private void handleThrowable(Throwable targetException, Method method) throws Exception {
		// if is a RemoteException, just throw it
		if (targetException instanceof RemoteException) throw (RemoteException) targetException;
		
		boolean thrownClass = false;
		// An exception counts as an application exception when it is assignable to any type in the
		// interface method's throws clause.
		Class[] exClasses = method.getExceptionTypes();
		for (int i = 0; i < exClasses.length; i++) {
			if (exClasses[i].isAssignableFrom(targetException.getClass())) {
				thrownClass = true;
			}
		}
		// if is an application exception, wraps it in an ApplicationExceptionWrapper
		if (thrownClass) throw new ApplicationExceptionWrapper(targetException);
		
		// else it's a system exception, throw an EJBException to the client.
		getLogger().logError(targetException);
		// Only the message is kept, so the client does not receive the original exception or its
		// stack trace.
		throw new EJBException(targetException.getMessage());		
	}

  /**
   * Calls the mapped home method through reflection, on the container
   * if it declares the method, otherwise on the bean instance.
   */
	public Object invokeHomeMethod(EJBInvocation ctx) throws Exception {
		ClientInvokableContainer container = (ClientInvokableContainer) this.container;

		Map methodMap = container.getHomeMethodMap();
		// Maps the client-facing method to its implementation; a missing entry yields null and the
		// trace call or invocation then throws.
		Method method = (Method) methodMap.get(ctx.getMethod());
		if (Trace.ejb) {
			Trace.trace("InvokerInterceptor.invokeHomeMethod: method = " + method.getName()); 
		}

    ClassLoader saveCL = Thread.currentThread().getContextClassLoader(); // Save the class loader context.
		try {
			// Bean code runs with the application's class loader as context loader; finally
			// restores the caller's.
			Thread.currentThread().setContextClassLoader(this.container.getClassLoader());
			// If the method is defined in the container, then invoke
			// the method on the container.
			if (isInvokableFromContainer(method, container.getClass())) {
				// Container-implemented methods take the whole invocation as their only argument,
				// not the client arguments.
				return method.invoke(container, new Object[] { ctx });
			}
			else {
				EnterpriseBean ejb = ctx.getInstance().getEnterpriseBean();
				return method.invoke(ejb, ctx.getArgs());
			}
		}
		catch (IllegalAccessException ex) {
			getLogger().logError(ex.getMessage(), ex);
			throw new EJBException(ex);
		}
		catch (InvocationTargetException ex) {
			Throwable te = ex.getTargetException();
			// The client-facing method's throws clause, not the implementation's, decides the
			// exception kind.
			handleThrowable(te, ctx.getMethod());
			return null;	// Should not get here.
		}
		finally {
			Thread.currentThread().setContextClassLoader(saveCL); // Restore class loader context.
		}
	}

  /**
   * Sets the instance's operation and transaction type, then calls the mapped
   * object method through reflection, on the container if it declares the
   * method, otherwise on the bean instance.
   */
	public Object invokeObjectMethod(EJBInvocation ctx) throws Exception {
		Map methodMap = container.getObjectMethodMap();
		Method method = (Method) methodMap.get(ctx.getMethod());
		if (Trace.ejb) {
			Trace.trace("InvokerInterceptor.invokeObjectMethod: method = " + method.getName()); 
		}

    ClassLoader saveCL = Thread.currentThread().getContextClassLoader(); // Save the class loader context.
		// The transaction type is looked up by the implementation method's name and parameter
		// types, with the remote flag set for non-local calls.
		byte transactionType = container.getEJBMetaData().
				getMethodTransactionType(method.getName(), method.getParameterTypes(), !ctx.isLocal());
		// Set before the try block, yet unsetOperation always runs in finally even if entry fails.
		ctx.getInstance().setOperation(Operations.BUSINESS_METHOD, transactionType);
		try {
			Thread.currentThread().setContextClassLoader(container.getClassLoader());
			// If the method is defined in the container, then invoke
			// the method on the container.
			if (isInvokableFromContainer(method, container.getClass())) {
				return method.invoke(container, new Object[] { ctx });
			}
			else {
				EnterpriseBean ejb = ctx.getInstance().getEnterpriseBean();
				return method.invoke(ejb, ctx.getArgs());
			}
		}
		catch (IllegalAccessException ex) {
			throw new EJBException(ex);
		}
		catch (InvocationTargetException ex) {
			Throwable te = ex.getTargetException();
			handleThrowable(te, ctx.getMethod());
			return null;	// Should not get here.
		}
		finally {
			Thread.currentThread().setContextClassLoader(saveCL); // Restore class loader context.
			ctx.getInstance().unsetOperation();
		}
	}

	/**
	 * True when the method is declared by the container class or any superclass, walking up until
	 * getSuperclass returns null.
	 */
	private boolean isInvokableFromContainer(Method method, Class containerClass) {
		boolean result = false;
		if (method.getDeclaringClass().equals(containerClass)) {
			result = true;
		}
		else {
			Class parentClass = containerClass.getSuperclass();
			if (parentClass != null) {
				result = isInvokableFromContainer(method, parentClass);
			}
		}
		
		return result;
	}
}
