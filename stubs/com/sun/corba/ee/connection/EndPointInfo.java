package com.sun.corba.ee.connection;

/**
 * Stand-in for the old ORB's end point of a connection: its type (such as "IIOP_CLEAR_TEXT" or
 * "SSL"), host and port.
 */
public interface EndPointInfo
{
    public String getType();

    public String getHost();

    public int getPort();
}
