/*
 * Keeps a registry of EJB containers keyed by name and routes invocations to them. addContainer
 * stores each container under the name it reports for itself. invokeContainer goes through
 * findContainer, which throws ContainerNotFoundException with a localized message when no
 * container has that name. It then stores the container's invokeObjectMethod result in the
 * invocation and returns that same invocation object. Both maps are plain transient HashMaps.
 */
package jrun.ejb.invocation;

import java.util.HashMap;
import java.util.Map;

import jrun.ejb.EJBContainer;
import jrun.ejb.EJBInvocation;

import solberel.util.RB;

public abstract class AbstractInvocationProxy 
    implements InvocationProxy {

    protected transient Map ejbContainers;
    protected transient Map activeContexts;

    public AbstractInvocationProxy() {       
        ejbContainers = new HashMap();
        activeContexts = new HashMap();
    }

    public void addContainer(EJBContainer c) {
        // use the name from the container to populate the map
        // this ensures that we're using the same case for for ejb name in map
        ejbContainers.put(c.getName(), c);
    }
    
    /**
     * Removing a name that was never registered does nothing.
     */
    public void removeContainer(String containerName) {
        if (ejbContainers.containsKey(containerName)) {
            ejbContainers.remove(containerName);
        }
    }

    public EJBInvocation invokeContainer(String containerName, EJBInvocation invocation) 
        throws Exception {
        
        EJBContainer container = findContainer(containerName);
        invocation.setMethodResult(container.invokeObjectMethod(invocation));
        
        return invocation;
    }

    public EJBContainer findContainer(String containerName) 
        throws Exception {
        
        // The lookup is an exact key match against the names the containers reported when they
        // were added.
        if (ejbContainers.containsKey(containerName)) { 
            EJBContainer container = 
                (EJBContainer) ejbContainers.get(containerName);

            return container;
        }
        
        String message = RB.getString(this,
                "AbstractInvocationProxy.ContainerNotFound",
                containerName);
        throw new ContainerNotFoundException(message);
    }

}
