/*
 * Declares what the server's JMS layer asks of a provider: its name and version, whether it has XA
 * support, adding, looking up and removing named destinations by type, and connection factories by
 * type and transport.
 */
package jrun.jms.adapter;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * What the server's JMS wrapper asks of a JMS provider.
 */
public interface JMSAdapter
{
    public String getProviderName();

    public String getProviderVersion();

    public boolean hasXASupport();

    public Destination addDestination(String name, String type, String jndi) throws JMSException;

    public Destination getDestination(String name, String type) throws JMSException;

    public ConnectionFactory getConnectionFactory(String type, String transport) throws JMSException;

    public void removeDestination(String name) throws JMSException;
}
