package com.sun.corba.ee.internal.POA;

import com.sun.corba.ee.impl.orb.ORBImpl;

/**
 * Stand-in for the old reference ORB's POA ORB (its internals are served by no registry): the
 * served ORB, glassfish-corba's ORBImpl, under the old name.
 */
public class POAORB extends ORBImpl
{
}
