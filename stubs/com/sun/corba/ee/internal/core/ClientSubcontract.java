package com.sun.corba.ee.internal.core;

import com.sun.corba.ee.impl.protocol.ClientDelegateImpl;
import com.sun.corba.ee.spi.orb.ORB;
import com.sun.corba.ee.spi.transport.ContactInfoList;

/**
 * Stand-in for the old ORB's client subcontract, the delegate of an object reference: the served
 * ORB's client delegate, which the stand-in TxPIORB gives its references.
 */
public class ClientSubcontract extends ClientDelegateImpl
{
    public ClientSubcontract(ORB orb, ContactInfoList contactInfoList)
    {
        super(orb, contactInfoList);
    }

    /** The reference this delegate calls. */
    public IOR marshal()
    {
        return new IOR(getContactInfoList().getTargetIOR());
    }
}
