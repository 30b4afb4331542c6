package com.sun.corba.ee.internal.ior;

/**
 * Stand-in for the old ORB's template of an IIOP profile (its address and components), over the
 * served ORB's.
 */
public class IIOPProfileTemplate
{
    private com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate template;

    IIOPProfileTemplate(com.sun.corba.ee.spi.ior.iiop.IIOPProfileTemplate template)
    {
        this.template = template;
    }

    public IIOPAddress getPrimaryAddress()
    {
        return new IIOPAddress(template.getPrimaryAddress());
    }
}
