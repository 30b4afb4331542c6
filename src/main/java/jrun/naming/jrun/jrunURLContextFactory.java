/*
 * Reuses javaURLContextFactory unchanged, so this package builds contexts the same way.
 */
package jrun.naming.jrun;

import javax.naming.spi.ObjectFactory;

import jrun.naming.java.javaURLContextFactory;

public class jrunURLContextFactory
extends    javaURLContextFactory
implements ObjectFactory
{
} // jrunURLContextFactory
