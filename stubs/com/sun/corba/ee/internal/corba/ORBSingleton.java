package com.sun.corba.ee.internal.corba;

/**
 * Stand-in for the old ORB's singleton ORB (the factory of TypeCodes and Anys): the served
 * ORB's under the old name.
 */
public class ORBSingleton extends com.sun.corba.ee.impl.orb.ORBSingleton
{
}
