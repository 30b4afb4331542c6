package com.sun.corba.ee.internal.ior;

import com.sun.corba.ee.spi.ior.ObjectAdapterId;

/**
 * Stand-in for the old ORB's id of a POA (its names below the root POA): the served ORB's object
 * adapter id under the old name.
 */
public interface POAId extends ObjectAdapterId
{
}
