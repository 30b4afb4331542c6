package com.sun.corba.ee.internal.CosNaming;

import com.sun.corba.ee.spi.orb.ORB;

/**
 * Stand-in for the old ORB's transient CosNaming service: the served ORB's, which makes the root
 * naming context and registers it as the ORB's initial reference "NameService".
 */
public class TransientNameService extends com.sun.corba.ee.impl.naming.cosnaming.TransientNameService
{
    public TransientNameService(ORB orb)
    {
        super(orb);
    }
}
