/*
 * Declares a connection usable for both queues and topics that exposes its underlying Connection
 * and XAConnection, lets the delegate be replaced, and reports whether it is transacted.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;

public interface ConnectionWrapper extends StateObject, TopicConnection, QueueConnection {

	public static final String InvalidOperation = "jms.invalid.operation";

	public XAConnection getXADelegate();

	public Connection getDelegate();

	public void setDelegate(Connection c);

	public boolean isTransacted();

}
