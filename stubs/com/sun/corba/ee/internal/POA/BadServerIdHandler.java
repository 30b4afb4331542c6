package com.sun.corba.ee.internal.POA;

/**
 * Stand-in for the old ORB's handler of requests for another server id: the served ORB's
 * handler under the old name.
 */
public interface BadServerIdHandler extends com.sun.corba.ee.impl.oa.poa.BadServerIdHandler
{
}
