package solberel.iiop;

import com.sun.corba.ee.connection.EndPointInfo;

/**
 * This class provides an implementation of the interface
 * <code>com.sun.corba.ee.connection.EndPointInfo</code>.
 */
public class EndPointInfoImpl implements EndPointInfo
{
    private String type;
    private String host;
    private int port;
    
    /**
     * Creates an instance of EndPointInfoImpl.
     *
     * @param type  type of the endpoint
     * @param host  the endpoint's IP address or domain name
     * @param port  the endpoint's port
     */
    public EndPointInfoImpl(String type, String host, int port)
    {
        this.type = type;
        this.host = host;
        this.port = port;
    }
    
    /**
     * Returns the type of the endpoint.
     *
     * @return  the endpoint type
     */
    public String getType()
    {
        return type;
    }
    
    /**
     * Returns the endpoint's IP address or domain name.
     *
     * @return  the endpoint hostname
     */
    public String getHost()
    {
        return host;
    }
    
    /**
     * Returns the endpoint's port.
     *
     * @return  the endpoint port
     */
    public int getPort()
    {
        return port;
    }
    
    public int hashCode()
    {
        // Throws NullPointerException if type or host is null.
        return type.hashCode() + host.hashCode() + port;
    }
    
    public boolean equals(Object o)
    {
        // Equality needs the same concrete type and equal type, host and port, which matches
        // hashCode.
        return (o instanceof EndPointInfoImpl)
            && ((EndPointInfoImpl)o).getType().equals(type)
            && ((EndPointInfoImpl)o).getHost().equals(host)
            && ((EndPointInfoImpl)o).getPort() == port;
    }

    public String toString()
    {
        return "(EndPointInfoImpl " + type + " " + host + " " + port + ")";
    }
}
