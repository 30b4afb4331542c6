package com.sun.corba.ee.internal.ior;

import com.sun.corba.ee.spi.ior.ObjectId;

/**
 * Stand-in for the old ORB's object key (the template of the object adapter and the object id),
 * over the served ORB's.
 */
public class ObjectKey
{
    private com.sun.corba.ee.spi.ior.ObjectKey key;

    public ObjectKey(com.sun.corba.ee.spi.ior.ObjectKey key)
    {
        this.key = key;
    }

    /** A POAObjectKeyTemplate for an object of a POA. */
    public ObjectKeyTemplate getTemplate()
    {
        com.sun.corba.ee.spi.ior.ObjectKeyTemplate template = key.getTemplate();
        if (template instanceof com.sun.corba.ee.impl.ior.POAObjectKeyTemplate)
            return new POAObjectKeyTemplate(template);
        return new ObjectKeyTemplate(template);
    }

    public ObjectId getId()
    {
        return key.getId();
    }

    /** The served ORB's object key. */
    public com.sun.corba.ee.spi.ior.ObjectKey getServedKey()
    {
        return key;
    }
}
