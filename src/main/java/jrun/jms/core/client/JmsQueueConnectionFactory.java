/*
 * Queue connection factory that issues connections, each tagged with a freshly generated ID and
 * registered with the base class through addConnection. The two create methods differ only in
 * passing a user name and password to the connection. The externalized form is a long version
 * written ahead of the base class's data. Reading accepts only that same value, currently 1, and
 * otherwise throws an IOException naming the version it found.
 */
package jrun.jms.core.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Referenceable;

import jrun.jms.core.util.UUID;

import solberel.util.RB;

public class JmsQueueConnectionFactory extends JmsConnectionFactory
    implements QueueConnectionFactory, Externalizable, Referenceable {

    /**
     * Also serves as the externalized stream version, so changing it makes streams written with
     * the old value unreadable.
     */
    static final long serialVersionUID = 1L;
            
    /**
     * Externalizable deserialization needs this public no-argument constructor: it builds the
     * object first and then calls readExternal.
     */
    public JmsQueueConnectionFactory()
    {
    }

    public JmsQueueConnectionFactory(String name, Hashtable env) {
        super(name, env);
    }

    public QueueConnection createQueueConnection()
    throws JMSException
    {
        JmsQueueConnection connection = null;

        String id = UUID.next();
        getLogger().logDebug(
            RB.getString(this, "jms.qconnfactory.GeneratedConnectionId", id));

        connection = new JmsQueueConnection(this, id);

        // The connection is registered with the factory before the caller receives it.
        addConnection(connection);

        return connection;    
    }

    public QueueConnection createQueueConnection(String userName,
                                                 String password)
    throws JMSException
    {
        JmsQueueConnection connection = null;

        String id = UUID.next();
        getLogger().logDebug(
            RB.getString(this, "jms.qconnfactory.GeneratedConnectionId", id));

        connection = new JmsQueueConnection(this, id, userName, password);

        addConnection(connection);

        return connection;    
    }

    /**
     * writeExternal method to implement non runtime Serializable
     */
    public void writeExternal(ObjectOutput stream)
    throws IOException
    {
        // Write the stream version ahead of the superclass data so
        // readExternal can reject unsupported versions.
        stream.writeLong(serialVersionUID);
        super.writeExternal(stream);
    }

    /**
     * readExternal method to implement non runtime Externalizable I/F
     */
    public void readExternal(ObjectInput stream)
    throws IOException, ClassNotFoundException
    {
        long version = stream.readLong();

        // Version 1 is read in; any other value, such as 2, fails before any base class data is
        // consumed from the stream.
        if (version == serialVersionUID) {
            super.readExternal(stream);
        } else {
            throw new IOException(
                RB.getString(this,
                             "jms.qconnfactory.VersionNotSupported",
                             String.valueOf(version)));
        }
    }

}
