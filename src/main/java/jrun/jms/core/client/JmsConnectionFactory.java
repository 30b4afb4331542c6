/*
 * Keeps the name of a transport stub class and the environment it is built with, makes one stub
 * from them by reflection on first need, and tracks the connections handed to it. The same two
 * values travel two ways: writeExternal and readExternal serialize them as plain objects, while
 * getReference spreads them into JNDI reference addresses for JmsConnectionFactoryBuilder to read.
 * The stub and the connection list are transient, so a deserialized factory builds its stub anew
 * and starts with an empty list.
 */
package jrun.jms.core.client;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Base of the provider's connection factories. A factory names the client stub class of its
 * transport and the environment the stub is made with; bound in JNDI it is a Reference that
 * JmsConnectionFactoryBuilder turns back into the factory.
 */
public abstract class JmsConnectionFactory implements Referenceable, Externalizable
{
    /**
     * Fully qualified class name loaded in getServerStub; the class must have a public constructor
     * taking one Hashtable.
     */
    private String m_serverClass = null;
    /**
     * Passed as the stub's only constructor argument; a null env given to the constructor leaves
     * this empty table in place.
     */
    private Hashtable m_env = new Hashtable();

    private transient JmsServerStubIfc m_serverStub = null;
    private transient Vector m_connections = new Vector();

    public JmsConnectionFactory()
    {
    }

    public JmsConnectionFactory(String serverClass, Hashtable env)
    {
        m_serverClass = serverClass;
        if (env != null)
            m_env = env;
    }

    /**
     * Returns the client stub of the transport, made on first use.
     */
    synchronized JmsServerStubIfc getServerStub() throws JMSException
    {
        // The whole method is synchronized, so concurrent first callers build only one stub.
        if (m_serverStub == null) {
            try {
                Class _class = Class.forName(m_serverClass);
                Constructor _ctor = _class.getConstructor(new Class[] { Hashtable.class });
                m_serverStub = (JmsServerStubIfc)_ctor.newInstance(new Object[] { m_env });
            } catch (Exception e) {
                // Any failure (unknown class, no Hashtable constructor, or a constructor that
                // throws) becomes a JMSException naming the class, with the cause linked.
                JMSException _error = new JMSException(RB.getString(this, "jms.connfactory.CannotCreateStub",
                                                                     m_serverClass, e.toString()));
                _error.setLinkedException(e);
                throw _error;
            }
        }
        return m_serverStub;
    }

    protected void addConnection(JmsConnection connection)
    {
        if (m_connections == null)
            m_connections = new Vector();
        m_connections.add(connection);
    }

    void removeConnection(JmsConnection connection)
    {
        m_connections.remove(connection);
    }

    protected Logger getLogger()
    {
        return LoggerService.createDefaultLogger();
    }

    public Reference getReference() throws NamingException
    {
        Reference _ref = new Reference(getClass().getName(), JmsConnectionFactoryBuilder.class.getName(), null);
        _ref.add(new StringRefAddr("serverClass", m_serverClass));
        // Each env entry becomes one address under its own key, except "jndi-props", whose nested
        // table is flattened into several addresses.
        Enumeration _keys = m_env.keys();
        while (_keys.hasMoreElements()) {
            String _key = (String)_keys.nextElement();
            Object _value = m_env.get(_key);
            if (_key.equals("jndi-props")) {
                Hashtable _props = (Hashtable)_value;
                Enumeration _names = _props.keys();
                while (_names.hasMoreElements()) {
                    String _name = (String)_names.nextElement();
                    // Nested keys are joined straight onto the prefix with no separator, so an
                    // inner key "x" yields the address type "jndi-propsx"; the nested values must
                    // be Strings or the cast fails.
                    _ref.add(new StringRefAddr("jndi-props" + _name, (String)_props.get(_name)));
                }
            } else if (_value instanceof String) {
                _ref.add(new StringRefAddr(_key, (String)_value));
            } else {
                // Any other value is Java-serialized into a BinaryRefAddr, so it must be
                // Serializable; a write failure surfaces as a NamingException carrying the
                // IOException's text.
                try {
                    ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
                    ObjectOutputStream _out = new ObjectOutputStream(_bytes);
                    _out.writeObject(_value);
                    _out.close();
                    _ref.add(new BinaryRefAddr(_key, _bytes.toByteArray()));
                } catch (IOException e) {
                    throw new NamingException(e.toString());
                }
            }
        }
        return _ref;
    }

    public void writeExternal(ObjectOutput stream) throws IOException
    {
        stream.writeObject(m_serverClass);
        stream.writeObject(m_env);
    }

    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException
    {
        m_serverClass = (String)stream.readObject();
        m_env = (Hashtable)stream.readObject();
        // Deserialization leaves the transient list unset, so it is made here before any
        // connection is added or removed.
        m_connections = new Vector();
    }
}
