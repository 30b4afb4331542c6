/*
 * Runs a JMS connection's states (stopped, running, closed) on top of a connection stub obtained
 * from the factory's server stub. Sessions register through addSession and are started or stopped
 * along with the connection. Threads wait in waitWhileStopped until start or close calls
 * notifyAll. close is one-way: it marks the state, closes a snapshot of the sessions, closes the
 * stub, and finally unregisters from the factory.
 */
package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import solberel.util.RB;

/**
 * Base of the provider's queue and topic connections. A connection holds the transport's
 * connection stub and its sessions; it starts stopped, and start() lets its sessions receive.
 */
public abstract class JmsConnection implements Connection
{
    private JmsConnectionFactory m_factory;
    private JmsConnectionStubIfc m_stub;
    private String m_clientId;
    private boolean m_idIsUserSupplied = false;
    private ExceptionListener m_listener = null;
    private JmsConnectionState m_state = JmsConnectionState.STOPPED;
    private Vector m_sessions = new Vector();

    /**
     * A null user calls the one-argument createConnection without credentials; otherwise the user
     * and password go to the server stub. A failure there propagates as JMSException out of the
     * constructor.
     */
    JmsConnection(JmsConnectionFactory factory, String id, String user, String password)
        throws JMSException
    {
        m_factory = factory;
        m_clientId = id;
        JmsServerStubIfc _server = factory.getServerStub();
        if (user == null)
            m_stub = _server.createConnection(id);
        else
            m_stub = _server.createConnection(id, user, password);
    }

    JmsConnectionStubIfc getConnectionStub()
    {
        return m_stub;
    }

    //-------------------------------------------------------------------------
    // Client id
    //-------------------------------------------------------------------------

    public String getClientID() throws JMSException
    {
        checkClosed("getClientID");
        return m_clientId;
    }

    /**
     * A client id may be set only before the connection has made a session.
     */
    public void setClientID(String clientID) throws JMSException
    {
        checkClosed("setClientID");
        // removeSession takes closed sessions out of the vector, so once every session has been
        // removed the id can be changed again.
        if (!m_sessions.isEmpty())
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.connection.ClientIdInUse"));
        m_clientId = clientID;
        m_idIsUserSupplied = true;
    }

    public boolean idIsUserSupplied()
    {
        return m_idIsUserSupplied;
    }

    /**
     * Qualifies a durable subscription name with the client id, so that clients with
     * different ids may use the same name.
     */
    public String assembleClientSpecificSubscriptionName(String name)
    {
        // With client id app1 and name orders the result is app1.orders; a null client id gives
        // null.orders.
        return (name == null) ? null : m_clientId + "." + name;
    }

    //-------------------------------------------------------------------------
    // Connection
    //-------------------------------------------------------------------------

    public ConnectionMetaData getMetaData() throws JMSException
    {
        checkClosed("getMetaData");
        return new MetaData();
    }

    public ExceptionListener getExceptionListener() throws JMSException
    {
        checkClosed("getExceptionListener");
        return m_listener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        checkClosed("setExceptionListener");
        m_listener = listener;
        // The listener is also registered on the factory's server stub, not on this connection's
        // own stub.
        m_factory.getServerStub().setExceptionListener(listener);
    }

    public synchronized void start() throws JMSException
    {
        checkClosed("start");
        if (m_state.isStopped()) {
            m_state = JmsConnectionState.RUNNING;
            // Sessions are iterated over a clone, so a session that adds or removes itself during
            // start cannot disturb the enumeration.
            Enumeration _sessions = ((Vector)m_sessions.clone()).elements();
            while (_sessions.hasMoreElements())
                ((JmsSession)_sessions.nextElement()).start();
            // Wakes threads blocked in waitWhileStopped now that the state is running.
            notifyAll();
        }
    }

    public synchronized void stop() throws JMSException
    {
        checkClosed("stop");
        // Only a running connection changes state, and stop on a connection that is not running
        // does nothing.
        if (m_state.isRunning()) {
            m_state = JmsConnectionState.STOPPED;
            Enumeration _sessions = ((Vector)m_sessions.clone()).elements();
            while (_sessions.hasMoreElements())
                ((JmsSession)_sessions.nextElement()).stop();
        }
    }

    /**
     * Closes the sessions, then the connection on the server.
     */
    public void close() throws JMSException
    {
        synchronized (this) {
            // The check and state change happen under the monitor so that a second close returns
            // at once. The sessions and the stub are closed outside it.
            if (m_state.isClosed())
                return;
            m_state = JmsConnectionState.CLOSED;
            // Wakes any thread blocked in waitWhileStopped so that it re-checks the state.
            notifyAll();
        }
        Enumeration _sessions = ((Vector)m_sessions.clone()).elements();
        while (_sessions.hasMoreElements())
            ((JmsSession)_sessions.nextElement()).close();
        m_stub.close();
        m_factory.removeConnection(this);
    }

    public boolean isStopped()
    {
        // Returns true in every state other than running, closed included.
        return !m_state.isRunning();
    }

    public boolean isClosed()
    {
        return m_state.isClosed();
    }

    /**
     * Waits while the connection is stopped.
     */
    synchronized void waitWhileStopped()
    {
        // An interrupt makes the method return at once, even while the connection is still
        // stopped.
        while (m_state.isStopped()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Registers a new session, which receives at once if the connection is started.
     */
    void addSession(JmsSession session) throws JMSException
    {
        // A session added to a running connection is started immediately, while one added to a
        // stopped connection waits for start().
        m_sessions.add(session);
        if (m_state.isRunning())
            session.start();
    }

    void removeSession(JmsSession session)
    {
        m_sessions.remove(session);
    }

    protected void checkClosed(String method) throws JMSException
    {
        // getClientID, setClientID, getMetaData, the listener accessors, start and stop call this
        // first. After close they throw IllegalStateException naming the method.
        if (m_state.isClosed())
            throw new javax.jms.IllegalStateException(RB.getString(this, "jms.connection.closed", method));
    }

    /**
     * What the provider says about itself.
     */
    static class MetaData implements ConnectionMetaData
    {
        public String getJMSVersion()
        {
            // Reports JMS 1.0.2b, with major 1 and minor 0 below.
            return "1.0.2b";
        }

        public int getJMSMajorVersion()
        {
            return 1;
        }

        public int getJMSMinorVersion()
        {
            return 0;
        }

        public String getJMSProviderName()
        {
            return "JRunMQ";
        }

        public String getProviderVersion()
        {
            return "1.0";
        }

        public int getProviderMajorVersion()
        {
            return 1;
        }

        public int getProviderMinorVersion()
        {
            return 0;
        }

        public Enumeration getJMSXPropertyNames()
        {
            // JMSXRcvTimestamp is the only JMSX property advertised.
            Vector _names = new Vector();
            _names.add("JMSXRcvTimestamp");
            return _names.elements();
        }
    }
}
