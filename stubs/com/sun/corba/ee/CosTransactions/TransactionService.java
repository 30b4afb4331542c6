package com.sun.corba.ee.CosTransactions;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CosTransactions.Current;

/**
 * Stand-in for the old ORB's plug-in interface of a transaction service: the ORB identifies
 * itself to the service, which names its sender and receiver through the TSIdentification.
 */
public interface TransactionService
{
    public void identify_ORB(ORB orb, TSIdentification ident, Properties properties);

    public Current get_current();
}
