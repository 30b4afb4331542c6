package jrun.ejb.invocation;

import java.lang.reflect.InvocationHandler;

/**
 * This interface is used mainly by the invocation tools to get handles to the 
 * underlying handler.
 */
public interface ClientInvocationHandler extends InvocationHandler {

    /**
     * When local is set, calls are dispatched in-process rather than through a remote invocation.
     */
    public void setLocal(boolean b);
    public boolean isLocal();
    public Object getID() throws Exception;
    public void setID(Object id);

}
