/*
 * Reuses the inherited file URL context factory unchanged under this package.
 */
package jrun.naming.file;

import javax.naming.spi.ObjectFactory;

public class fileURLContextFactory
extends    com.sun.jndi.url.file.fileURLContextFactory
implements ObjectFactory
{
} // fileURLContextFactory
