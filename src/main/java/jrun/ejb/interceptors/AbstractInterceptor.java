/*
 * Base for interceptors linked into a container's chain, holding the owning container and previous
 * and next links, which are set through the setters. By default it passes home and object
 * invocations straight to the next interceptor. Subclasses override the invoke methods to add work
 * around that call.
 */
package jrun.ejb.interceptors;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;
import jrun.ejb.Interceptor;
import jrun.ejb.metadata.EJBMetaData;

import solberel.kernel.ServiceAdapter;

public abstract class AbstractInterceptor 
extends ServiceAdapter 
implements Interceptor
{
	/**
	 * Can be null. getContainerName then returns null, while getEJBMetaData would throw
	 * NullPointerException.
	 */
	protected EJBContainer container;

	/**
	 * Both links start null. A null previous or next marks the first or last position, which the
	 * name getters report with the messages below.
	 */
	protected Interceptor previous = null;
	protected Interceptor next = null;

	protected static String ISFIRST_MESSAGE = "[This is the container's first interceptor]";
	protected static String ISLAST_MESSAGE = "[This is the container's last interceptor]";

    public AbstractInterceptor (EJBContainer container) {
        this.container = container;
    }


    /**
     * Falls back to the container's class name when the container has no name, and returns null
     * when there is no container.
     */
    public String getContainerName ()
    {
        if (null != container) {
            if (null != container.getName()) {
                return container.getName ();
            } else {
                return container.getClass().getName();
            }
        } else {
            return null;
        }
    }

   
    public String getNextInterceptorName ()
    {
        if (null != next) {
            if (null != next.getName ()) {
                return next.getName ();
            } else {
                return next.getClass().getName();
            }
        } else {
            return ISLAST_MESSAGE;
        }
    }
    
    public String getPreviousInterceptorName ()
    {
        if (null != previous) {
            if (null != previous.getName ()) {
                return previous.getName ();
            } else {
                return previous.getClass().getName();
            }
        } else {
            return ISFIRST_MESSAGE;
        }
    }

    public EJBContainer getContainer() {
        return container;
    }

    public void setNext (Interceptor i) {
        next = i;
    }

    public Interceptor getNext () {
        return next;
    }

    public void setPrevious (Interceptor i) {
        previous = i;
    }

    public Interceptor getPrevious () {
        return previous;
    }


    public EJBMetaData getEJBMetaData () {
        return container.getEJBMetaData();
    }


    /**
     * On an interceptor whose next is still null, getNext() returns null and this call throws
     * NullPointerException, so the end of a chain needs its own override.
     */
    public Object invokeHomeMethod (EJBInvocation ctx) throws Exception
    {
        return getNext().invokeHomeMethod(ctx);
    }
    
    public Object invokeObjectMethod (EJBInvocation ctx) throws Exception
    {
        return getNext().invokeObjectMethod(ctx);
    }
    
}
