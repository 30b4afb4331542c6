package com.sun.corba.ee.internal.CosNaming;

import java.io.File;
import java.util.Properties;

import org.glassfish.pfl.basic.func.NullaryFunction;

import com.sun.corba.ee.impl.transport.AcceptorImpl;
import com.sun.corba.ee.spi.orb.ORB;
import com.sun.corba.ee.spi.transport.TransportManager;

/**
 * Stand-in for the old ORB's bootstrap server, which answers clients' requests for initial
 * references (such as "NameService") on a known port. The served ORB answers such requests,
 * in the bootstrap protocol and as corbaloc URLs, on each of its ports: start() opens the port
 * as one more port of the ORB, and addService() registers the reference with the ORB. The
 * services are not kept in the file.
 */
public class BootstrapServer
{
    private ORB orb;
    private int port;

    /**
     * Ignores storage and properties; the old server loaded saved services from storage.
     */
    public BootstrapServer(ORB orb, int port, File storage, Properties properties)
    {
        this.orb = orb;
        this.port = port;
    }

    public void start()
    {
        TransportManager transportManager = orb.getCorbaTransportManager();
        transportManager.registerAcceptor(new AcceptorImpl(orb, port, "BootstrapServer", "IIOP_CLEAR_TEXT"));
        // opens the ports of the acceptors not yet open
        transportManager.getAcceptors(null, null);
    }

    public void addService(String name, String ior, boolean persistent)
    {
        orb.getLocalResolver().register(name, NullaryFunction.Factory.makeConstant(orb.string_to_object(ior)));
    }
}
