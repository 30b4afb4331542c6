package com.sun.corba.ee.internal.core;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;
import com.sun.corba.ee.spi.orb.ORB;

/**
 * Stand-in for the old ORB's CDR output stream: the served ORB's encapsulation stream.
 */
public class MarshalOutputStream extends EncapsOutputStream
{
    public MarshalOutputStream(ORB orb)
    {
        super(orb);
    }
}
