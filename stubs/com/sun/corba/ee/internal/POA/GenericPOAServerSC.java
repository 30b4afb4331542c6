package com.sun.corba.ee.internal.POA;

import com.sun.corba.ee.spi.misc.ORBConstants;

/**
 * Stand-in for the old ORB's POA server subcontract: only the test of a subcontract id, handed on
 * to the served ORB.
 */
public class GenericPOAServerSC
{
    public static boolean isTransient(int scid)
    {
        return ORBConstants.isTransient(scid);
    }
}
