package com.sun.corba.ee.internal.core;

import org.omg.CORBA.ORB;
import org.omg.IOP.TaggedComponent;

import com.sun.corba.ee.internal.ior.IIOPProfile;
import com.sun.corba.ee.internal.ior.ObjectKey;
import com.sun.corba.ee.spi.ior.IORFactories;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;
import com.sun.corba.ee.spi.ior.iiop.IIOPFactories;
import com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate;

/**
 * Stand-in for the old ORB's interoperable object reference (its type id and IIOP profile),
 * over the served ORB's. Like the old one it does not change: adding a component gives a new
 * reference.
 */
public class IOR
{
    private com.sun.corba.ee.spi.ior.IOR ior;

    public IOR(com.sun.corba.ee.spi.ior.IOR ior)
    {
        this.ior = ior;
    }

    /** A reference of the type to the object of the key, at the address. */
    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key)
    {
        com.sun.corba.ee.spi.orb.ORB served = (com.sun.corba.ee.spi.orb.ORB) orb;
        com.sun.corba.ee.spi.ior.ObjectKey k = key.getServedKey();
        IIOPProfileTemplate template = IIOPFactories.makeIIOPProfileTemplate(served, GIOPVersion.V1_2,
            IIOPFactories.makeIIOPAddress(host, port));
        ior = IORFactories.makeIOR(served, typeId);
        ior.add(template.create(k.getTemplate(), k.getId()));
        ior.makeImmutable();
    }

    public IIOPProfile getProfile()
    {
        return new IIOPProfile(ior.getProfile());
    }

    public String getTypeId()
    {
        return ior.getTypeId();
    }

    /** Whether the object lives in this ORB. */
    public boolean isLocal()
    {
        return ior.getProfile().isLocal();
    }

    /** This reference with the component added to its IIOP profile. */
    public IOR addComponent(TaggedComponent component)
    {
        com.sun.corba.ee.spi.orb.ORB orb = ior.getORB();
        com.sun.corba.ee.spi.ior.iiop.IIOPProfile profile = ior.getProfile();
        IIOPProfileTemplate old = (IIOPProfileTemplate) profile.getTaggedProfileTemplate();
        IIOPProfileTemplate template = IIOPFactories.makeIIOPProfileTemplate(orb, old.getGIOPVersion(),
            old.getPrimaryAddress());
        template.addAll(old);
        template.add(orb.getTaggedComponentFactoryFinder().create(orb, component));
        com.sun.corba.ee.spi.ior.IOR result = IORFactories.makeIOR(orb, ior.getTypeId());
        result.add(template.create(profile.getObjectKeyTemplate(), profile.getObjectId()));
        result.makeImmutable();
        return new IOR(result);
    }

    /** The served ORB's reference. */
    public com.sun.corba.ee.spi.ior.IOR getServedIOR()
    {
        return ior;
    }
}
