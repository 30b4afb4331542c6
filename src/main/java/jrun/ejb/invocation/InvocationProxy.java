/*
 * Contract for routing EJB invocations by container name: register and unregister containers, look
 * one up, or invoke one and get back the invocation.
 */
package jrun.ejb.invocation;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

public interface InvocationProxy {

    public void addContainer(EJBContainer c);
    
    public void removeContainer(String containerName);

    public EJBInvocation invokeContainer(String containerName, EJBInvocation invocation) throws Exception;
    public EJBContainer findContainer(String containerName) throws Exception;
    
}
