package com.sun.corba.ee.internal.ior;

/**
 * Stand-in for the old ORB's host and port of an IIOP profile, over the served ORB's.
 */
public class IIOPAddress
{
    private com.sun.corba.ee.spi.ior.iiop.IIOPAddress address;

    IIOPAddress(com.sun.corba.ee.spi.ior.iiop.IIOPAddress address)
    {
        this.address = address;
    }

    public String getHost()
    {
        return address.getHost();
    }

    public int getPort()
    {
        return address.getPort();
    }
}
