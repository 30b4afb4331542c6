package com.sun.corba.ee.internal.ior;

/**
 * Stand-in for the old ORB's IIOP profile of an object reference, over the served ORB's.
 */
public class IIOPProfile
{
    private com.sun.corba.ee.spi.ior.iiop.IIOPProfile profile;

    public IIOPProfile(com.sun.corba.ee.spi.ior.iiop.IIOPProfile profile)
    {
        this.profile = profile;
    }

    public IIOPProfileTemplate getTemplate()
    {
        return new IIOPProfileTemplate((com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate) profile.getTaggedProfileTemplate());
    }

    public ObjectKey getObjectKey()
    {
        return new ObjectKey(profile.getObjectKey());
    }
}
