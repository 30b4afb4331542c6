package jrun.jms;

import solberel.kernel.JRun;

/**
 * Tells what kind of component a JMS connection is made for: 1 for a standalone client, 4 for
 * a component running in the server, which gets the restricted J2EE wrappers. Message-driven
 * bean containers ask for their own kinds, 2 and 3.
 */
public class InvocationManager
{
    public static int getInvokerType()
    {
        // A null server name means no server runs in this JVM, which gives the client kind.
        return (JRun.getServerName() == null) ? 1 : 4;
    }
}
