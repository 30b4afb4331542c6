package jrun.jms.core.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Receives messages for a pool of server sessions: each message is handed to the session of a
 * server session from the pool, which is then started to run the session's listener.
 */
public abstract class JmsConnectionConsumer implements ConnectionConsumer, MessageListener
{
    private ServerSessionPool m_pool;
    private int m_maxMessages;
    private boolean m_closed = false;

    public JmsConnectionConsumer(ServerSessionPool pool, int maxMessages) throws JMSException
    {
        m_pool = pool;
        m_maxMessages = maxMessages;
    }

    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        return m_pool;
    }

    public void close() throws JMSException
    {
        m_closed = true;
    }

    abstract JmsSession getSession();

    public void onMessage(Message message)
    {
        // After close(), incoming messages are dropped rather than queued, and nothing is
        // acknowledged for them.
        if (m_closed)
            return;
        try {
            ServerSession _serverSession = m_pool.getServerSession();
            // When the pool has no server session to give, the message is dropped.
            if (_serverSession == null)
                return;
            ((JmsSession)_serverSession.getSession()).addAsfMessage(message);
            // The message must be queued on the session before start(), because starting runs the
            // session's listener over what is already queued.
            _serverSession.start();
        } catch (JMSException e) {
            // Failures are logged, not thrown, because onMessage cannot throw JMSException.
            LoggerService.createDefaultLogger().logError(
                RB.getString(this, "jms.connconsumer.DeliveryFailed", e.getLocalizedMessage()));
        }
    }
}
