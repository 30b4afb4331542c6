package com.sun.corba.ee.internal.ior;

/**
 * Stand-in for the old ORB's template of the object key of a POA's object, over the served ORB's.
 */
public class POAObjectKeyTemplate extends ObjectKeyTemplate
{
    POAObjectKeyTemplate(com.sun.corba.ee.spi.ior.ObjectKeyTemplate template)
    {
        super(template);
    }

    /**
     * The names of the POA below the root POA, as the old ORB gave them: the served ORB names the
     * root POA first.
     */
    public POAId getPOAId()
    {
        String[] names = template.getObjectAdapterId().getAdapterName();
        if (names.length > 0 && "RootPOA".equals(names[0])) {
            String[] below = new String[names.length - 1];
            System.arraycopy(names, 1, below, 0, below.length);
            names = below;
        }
        return new POAIdArray(names);
    }
}
