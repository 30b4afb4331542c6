package com.sun.jndi.url.corbaname;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ResolveResult;

import com.sun.jndi.toolkit.url.GenericURLContext;

import org.glassfish.jndi.cosnaming.CNCtx;

/**
 * Stand-in for the JDK's context of "corbaname:" URLs (the JDK dropped it with CORBA): names such
 * as corbaname:iiop:1.2@host:port#a/b resolved, bound and unbound in CosNaming through the served
 * ORB's JNDI context, with the ORB of the environment's "java.naming.corba.orb".
 */
public class corbanameURLContextFactory implements ObjectFactory
{
    public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx, Hashtable env)
        throws Exception
    {
        if (urlInfo == null)
            return new corbanameURLContext(env);
        // A String[] of URLs fails this cast, unlike the JDK's factory, which tries each URL in
        // turn.
        return new corbanameURLContext(env).lookup((String) urlInfo);
    }

    static class corbanameURLContext extends GenericURLContext
    {
        corbanameURLContext(Hashtable env)
        {
            super(env);
        }

        protected ResolveResult getRootURLContext(String url, Hashtable env) throws NamingException
        {
            return CNCtx.createUsingURL(url, env);
        }
    }
}
