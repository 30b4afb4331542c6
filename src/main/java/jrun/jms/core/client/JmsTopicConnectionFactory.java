/*
 * Makes topic connections, each under a fresh id from UUID.next() that is logged at debug level,
 * and registers each one with the JmsConnectionFactory base through addConnection. The two create
 * methods differ only in whether credentials reach the connection. Its serialized form is a
 * version number followed by the base class's state, and reading checks that number before
 * anything else.
 */
package jrun.jms.core.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Referenceable;

import jrun.jms.core.util.UUID;

import solberel.util.RB;

public class JmsTopicConnectionFactory extends JmsConnectionFactory
    implements TopicConnectionFactory, Externalizable, Referenceable {

    static final long serialVersionUID = 1L;

    public JmsTopicConnectionFactory()
    {
    }

    public JmsTopicConnectionFactory(String name, Hashtable env) {
        super(name, env);
    }

    public TopicConnection createTopicConnection()
    throws JMSException
    {
        String id = UUID.next();
        getLogger().logDebug(
            RB.getString(this, "jms.tconnfactory.GeneratedConnectionId", id));

        JmsTopicConnection connection = new JmsTopicConnection(this, id);
        addConnection(connection);
        return connection;
    }

    public TopicConnection createTopicConnection(String userName, String password)
    throws JMSException
    {
        String id = UUID.next();
        getLogger().logDebug(
            RB.getString(this, "jms.tconnfactory.GeneratedConnectionId", id));

        // Unlike the no-argument form, which leaves user and password null, this passes the
        // caller's credentials to the connection.
        JmsTopicConnection connection = new JmsTopicConnection(this, id, userName, password);
        addConnection(connection);
        return connection;
    }

    public void writeExternal(ObjectOutput stream)
    throws IOException
    {
        // The version goes first so readExternal can check it before reading any base state.
        stream.writeLong(serialVersionUID);
        super.writeExternal(stream);
    }

    public void readExternal(ObjectInput stream)
    throws IOException, ClassNotFoundException
    {
        long version = stream.readLong();

        // Only a stream that begins with this class's serialVersionUID, which is 1, is read
        // further; a stream starting with 2, for example, raises an IOException whose message
        // carries "2", and no base state is read.
        if (version == serialVersionUID) {
            super.readExternal(stream);
        } else {
            throw new IOException(
                RB.getString(this,
                             "jms.tconnfactory.VersionNotSupported",
                             String.valueOf(version)));
        }
    }
}
