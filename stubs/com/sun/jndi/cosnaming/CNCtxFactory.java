package com.sun.jndi.cosnaming;

/**
 * Stand-in for the JDK's initial context factory of CosNaming (the JDK dropped it with CORBA):
 * the served ORB's.
 */
public class CNCtxFactory extends org.glassfish.jndi.cosnaming.CNCtxFactory
{
}
