/*
 * Serializable invocation proxy that also runs an invocation against the container registered
 * under ejbName.
 */
package jrun.ejb.invocation;

import java.io.Serializable;

import jrun.ejb.EJBInvocation;

public interface LocalInvocationProxy
    extends InvocationProxy, Serializable {
    
    public EJBInvocation invoke (
        EJBInvocation invocation, 
        String        ejbName)
            throws Throwable;

}
