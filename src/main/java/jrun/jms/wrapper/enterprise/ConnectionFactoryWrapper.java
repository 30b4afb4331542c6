/*
 * Declares a factory for both queue and topic connections, adding overloads that take a transacted
 * flag with or without user and password, and a configuration call from resource-reference
 * metadata that returns a ConnectionFactoryWrapper.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import jrun.j2ee.metadata.ResourceRefMetaData;

public interface ConnectionFactoryWrapper extends QueueConnectionFactory, TopicConnectionFactory {

	public static final String JRUN_CF_PREFFIX = "JRun";

	public ConnectionFactoryWrapper setClientConfiguration(ResourceRefMetaData metaData);

	public QueueConnection  createQueueConnection(boolean transacted) throws JMSException;

	public QueueConnection  createQueueConnection(boolean transacted, String user, String password) throws JMSException;

	public TopicConnection  createTopicConnection(boolean transacted) throws JMSException;

	public TopicConnection  createTopicConnection(boolean transacted, String user, String password) throws JMSException;

}
