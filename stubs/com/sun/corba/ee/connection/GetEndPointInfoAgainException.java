package com.sun.corba.ee.connection;

/**
 * Stand-in for the old ORB's signal from a socket factory that the end point must be resolved
 * again.
 */
public class GetEndPointInfoAgainException extends Exception
{
}
