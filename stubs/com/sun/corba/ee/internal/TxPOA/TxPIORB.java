package com.sun.corba.ee.internal.TxPOA;

import java.util.Properties;

import org.omg.CORBA.TSIdentification;

import com.sun.corba.ee.internal.POA.BadServerIdHandler;
import com.sun.corba.ee.internal.POA.POAORB;
import com.sun.corba.ee.internal.core.ClientSubcontract;
import com.sun.corba.ee.internal.core.MarshalOutputStream;
import com.sun.corba.ee.spi.protocol.ClientDelegate;
import com.sun.corba.ee.spi.protocol.ClientDelegateFactory;
import com.sun.corba.ee.spi.transport.ContactInfoList;

/**
 * Stand-in for the old ORB with portable interceptors and a transaction service: the served ORB,
 * whose references have ClientSubcontract delegates, with the old ORB's hooks. initServices() runs
 * once the ORB is set up and makes the TSIdentification a transaction service is given. The
 * stand-in does not rewrite the references the ORB creates.
 */
public class TxPIORB extends POAORB
{
    protected TSIdentification tsi;

    private int persistentServerId;
    private int persistentServerPort;

    protected void set_parameters(String[] args, Properties properties)
    {
        super.set_parameters(args, properties);
        setClientDelegateFactory(new ClientDelegateFactory() {
            public ClientDelegate create(ContactInfoList contactInfoList)
            {
                return new ClientSubcontract(TxPIORB.this, contactInfoList);
            }
        });
        initServices();
    }

    protected void initServices()
    {
        tsi = new TSIdentificationImpl();
    }

    public void setPersistentServerId(int id)
    {
        persistentServerId = id;
    }

    public void setPersistentServerPort(int port)
    {
        persistentServerPort = port;
    }

    public void setBadServerIdHandler(BadServerIdHandler handler)
    {
        super.setBadServerIdHandler(handler);
    }

    /** The port the ORB listens on for end points of the type ("IIOP_CLEAR_TEXT", "SSL"...), or -1. */
    public int getServerPort(String type)
    {
        return getLegacyServerSocketManager().legacyGetTransientServerPort(type);
    }

    public MarshalOutputStream newOutputStream()
    {
        return new MarshalOutputStream(this);
    }
}
