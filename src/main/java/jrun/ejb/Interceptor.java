package jrun.ejb;

/**
 * A node of a container's chain of interceptors. Each call to a home or a bean goes down the
 * chain, from the first interceptor to the invoker at its end.
 */
public interface Interceptor {

    /**
     * setNext and setPrevious each set one side, so the caller must link both sides.
     */
    public void setNext(Interceptor interceptor);

    public Interceptor getNext();

    public void setPrevious(Interceptor interceptor);

    public Interceptor getPrevious();

    public String getName();

    public void init() throws Exception;

    public void start() throws Exception;

    public void stop() throws Exception;

    public void destroy() throws Exception;

    /**
     * Home and bean calls travel down the chain through separate methods.
     */
    public Object invokeHomeMethod(EJBInvocation invocation) throws Exception;

    public Object invokeObjectMethod(EJBInvocation invocation) throws Exception;
}
