/*
 * Declares what deployers and containers need from the server's JMS service. This covers the
 * server name, the JMS naming context and adapter, and the names and instances of the default
 * plain and XA queue and topic connection factories. It also covers setting up and removing the
 * destinations and connection factories that deployment metadata declares. Every method that
 * reaches the provider can throw JMSException.
 */
package jrun.jms.wrapper;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;

import jrun.deployment.resource.JmsDestinationMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.enterprise.ConnectionFactoryWrapper;

/**
 * The server's JMS service as deployers and containers use it: the JMS context, the default
 * connection factories, and the destinations and factories that resources declare.
 */
public interface JMSWrapper
{
    public String getServerName();

    public String getDefaultQCFName();

    public String getDefaultTCFName();

    public Context getJMSContext() throws JMSException;

    public JMSAdapter getJMSAdapter() throws JMSException;

    public QueueConnectionFactory getDefaultQueueConnectionFactory() throws JMSException;

    public TopicConnectionFactory getDefaultTopicConnectionFactory() throws JMSException;

    public XAQueueConnectionFactory getDefaultXAQueueConnectionFactory() throws JMSException;

    public XATopicConnectionFactory getDefaultXATopicConnectionFactory() throws JMSException;

    public Destination setupDestination(JmsDestinationMetaData metaData) throws JMSException;

    /**
     * Takes both the destination's name and its JNDI name, and answers with a boolean instead of
     * returning the destination.
     */
    public boolean removeDestination(String destinationName, String jndiName) throws JMSException;

    /**
     * Returns the server's ConnectionFactoryWrapper rather than the provider's plain factory.
     */
    public ConnectionFactoryWrapper setupJMSConnectionFactoryResource(ResourceRefMetaData metaData)
        throws JMSException;
}
