package jrun.jms.core.server;

import java.util.Vector;

import javax.jms.JMSException;

import jrun.jms.core.client.JmsDestination;
import jrun.jms.core.messagemgr.MessageMgr;
import jrun.jms.core.util.UUID;

/**
 * A client's connection on the server: its sessions and the temporary destinations it made,
 * which go when it closes.
 */
public class JmsServerConnection
{
    private String m_clientId;
    /**
     * New for each connection. Sessions stamp it on the messages they send and pass it to
     * subscribe alongside noLocal.
     */
    private String m_connectionId = UUID.next();
    private Vector m_sessions = new Vector();
    private Vector m_temporaryDestinations = new Vector();

    JmsServerConnection(String clientId, String user)
    {
        m_clientId = clientId;
    }

    public String getClientId()
    {
        return m_clientId;
    }

    public String getConnectionId()
    {
        return m_connectionId;
    }

    public JmsServerSession createSession(int acknowledgeMode, boolean transacted) throws JMSException
    {
        JmsServerSession _session = new JmsServerSession(this, acknowledgeMode, transacted);
        m_sessions.add(_session);
        return _session;
    }

    void removeSession(JmsServerSession session)
    {
        m_sessions.remove(session);
    }

    void addTemporaryDestination(JmsDestination destination)
    {
        // Several sessions may use the same temporary destination. It is recorded once, so close()
        // removes it once.
        if (!m_temporaryDestinations.contains(destination))
            m_temporaryDestinations.add(destination);
    }

    /**
     * Closes the sessions, which give back what they had not finished, and drops the
     * temporary destinations.
     */
    public void close() throws JMSException
    {
        // Copied first because each session's close() calls removeSession, which changes
        // m_sessions during the loop.
        Object[] _sessions = m_sessions.toArray();
        for (int i = 0; i < _sessions.length; i++)
            ((JmsServerSession)_sessions[i]).close();
        // Runs after the sessions are closed, so their consumers are gone before the destinations
        // they read from.
        for (int i = 0; i < m_temporaryDestinations.size(); i++)
            MessageMgr.instance().removeDestination(((JmsDestination)m_temporaryDestinations.elementAt(i)).getName());
        m_temporaryDestinations.clear();
    }
}
