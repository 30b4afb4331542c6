package com.sun.corba.ee.internal.ior;

/**
 * Stand-in for the old ORB's template of an object key, over the served ORB's.
 */
public class ObjectKeyTemplate
{
    com.sun.corba.ee.spi.ior.ObjectKeyTemplate template;

    ObjectKeyTemplate(com.sun.corba.ee.spi.ior.ObjectKeyTemplate template)
    {
        this.template = template;
    }

    public int getSubcontractId()
    {
        return template.getSubcontractId();
    }
}
