/*
 * Keeps one server connection per client id in a single shared map, guarded by this instance's
 * monitor. Creating with an id already present replaces the earlier entry in the map.
 */
package jrun.jms.core.server;

import java.util.HashMap;

import javax.jms.JMSException;

/**
 * Keeps the server side connections of the provider, by client id.
 */
public class JmsServerConnectionManager
{
    private static JmsServerConnectionManager m_instance = new JmsServerConnectionManager();

    public static JmsServerConnectionManager instance()
    {
        return m_instance;
    }

    private HashMap m_connections = new HashMap();

    private JmsServerConnectionManager()
    {
    }

    public synchronized JmsServerConnection createConnection(String clientId, String user)
        throws JMSException
    {
        JmsServerConnection _connection = new JmsServerConnection(clientId, user);
        m_connections.put(clientId, _connection);
        return _connection;
    }

    /**
     * Removes the entry under the lock but closes the connection outside it, so a slow close does
     * not hold up other clients. An unknown id does nothing.
     */
    public void closeConnection(String clientId) throws JMSException
    {
        JmsServerConnection _connection = null;
        synchronized (this) {
            _connection = (JmsServerConnection)m_connections.remove(clientId);
        }
        if (_connection != null)
            _connection.close();
    }
}
