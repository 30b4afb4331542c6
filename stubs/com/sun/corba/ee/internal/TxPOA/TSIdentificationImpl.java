package com.sun.corba.ee.internal.TxPOA;

/**
 * Stand-in for the old ORB's TSIdentification, through which a transaction service names its
 * sender and receiver to the ORB: the served ORB's under the old name.
 */
public class TSIdentificationImpl extends com.sun.corba.ee.impl.txpoa.TSIdentificationImpl
{
}
