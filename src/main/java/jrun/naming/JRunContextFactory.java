/*
 * JNDI initial-context factory that builds a new JRunNamingContext from the supplied environment
 * on each call.
 */
package jrun.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * This ContextFactory makes a JRunNamingContext
 *
 */
public class JRunContextFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable env) throws NamingException
    {
        return new JRunNamingContext(env);
    }
}
