package com.sun.corba.ee.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.ORB;

import com.sun.corba.ee.internal.core.IOR;

/**
 * Stand-in for the old ORB's plug-in interface of a socket factory: the listening sockets of
 * each end point type, and the end point and socket a client uses for an object reference.
 */
public interface ORBSocketFactory
{
    public ServerSocket createServerSocket(String type, int port) throws IOException;

    public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo endPointInfo);

    public Socket createSocket(EndPointInfo endPointInfo) throws IOException, GetEndPointInfoAgainException;
}
