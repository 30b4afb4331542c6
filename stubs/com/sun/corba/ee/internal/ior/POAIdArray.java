package com.sun.corba.ee.internal.ior;

import com.sun.corba.ee.impl.ior.ObjectAdapterIdArray;

/**
 * Stand-in for the old ORB's POA id made of an array of names; equal to another with the same
 * names.
 */
public class POAIdArray extends ObjectAdapterIdArray implements POAId
{
    public POAIdArray(String[] names)
    {
        super(names);
    }
}
