/*
 * Supplies a JNDI initial context for tests. A dynamic proxy implementing Context answers lookup
 * from the static bindings map, treats close as a no-op and throws OperationNotSupportedException
 * for every other method. Tests put objects into bindings before the code that looks them up runs.
 */
package jrun.jms.core.persistence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Test helper: an initial context that looks names up in a map, for a data source outside a
 * server.
 */
public class MemoryContextFactory implements InitialContextFactory
{
    /**
     * Shared by every context this factory creates, keyed by the string form of the name; it is
     * static and unsynchronized.
     */
    static Map bindings = new HashMap();

    public Context getInitialContext(Hashtable env)
    {
        return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
                                               new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("lookup")) {
                    // lookup may receive a String or a Name; toString turns either one into the
                    // map key.
                    Object value = bindings.get(args[0].toString());
                    // A missing binding raises NameNotFoundException instead of returning null.
                    if (value == null)
                        throw new NameNotFoundException(args[0].toString());
                    return value;
                }
                if (method.getName().equals("close"))
                    return null;
                throw new OperationNotSupportedException(method.getName());
            }
        });
    }
}
