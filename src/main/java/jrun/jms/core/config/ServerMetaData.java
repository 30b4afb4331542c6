/*
 * Holds the list of transport settings and looks one up by its name.
 */
package jrun.jms.core.config;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The transports clients reach the provider through.
 */
public class ServerMetaData extends XMLMetaData
{
    private List transportMetaData;

    public ServerMetaData()
    {
    }

    public List getTransports()
    {
        return transportMetaData;
    }

    public TransportMetaData getTransport(String name)
    {
        // A null list or null name gives null; otherwise the scan follows list order, so with
        // duplicate names the first match wins, and a transport whose getName() is null never
        // matches.
        if (transportMetaData == null || name == null)
            return null;
        Iterator _iterator = transportMetaData.iterator();
        while (_iterator.hasNext()) {
            TransportMetaData _transport = (TransportMetaData)_iterator.next();
            if (name.equals(_transport.getName()))
                return _transport;
        }
        return null;
    }
}
