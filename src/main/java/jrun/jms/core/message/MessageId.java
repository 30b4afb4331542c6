package jrun.jms.core.message;

import java.io.Serializable;

/**
 * The identity of a message. Its JMSMessageID is "ID:" followed by a number that stays unique
 * across restarts of the provider.
 */
public class MessageId implements Serializable
{
    static final long serialVersionUID = 1L;

    private static final String PREFIX = "ID:";

    // Seeded from the clock so that ids given after a restart follow those already stored.
    private static long m_last = System.currentTimeMillis() * 1000;

    private long m_id;

    public MessageId(long id)
    {
        m_id = id;
    }

    /**
     * Parses the number out of a JMSMessageID such as "ID:1234".
     */
    public MessageId(String jmsMessageId)
    {
        // The prefix is optional and spaces are trimmed; anything that is not then a number throws
        // NumberFormatException.
        String _id = jmsMessageId;
        if (_id.startsWith(PREFIX))
            _id = _id.substring(PREFIX.length());
        m_id = Long.parseLong(_id.trim());
    }

    /**
     * Returns a new id, greater than every id given before by this VM.
     */
    public static synchronized MessageId next()
    {
        // The microsecond scale leaves room for 1000 ids per millisecond before the counter runs
        // ahead of the clock: two calls at 5000 ms give 5000000 and 5000001.
        long _now = System.currentTimeMillis() * 1000;
        m_last = (_now > m_last) ? _now : m_last + 1;
        return new MessageId(m_last);
    }

    public long getId()
    {
        return m_id;
    }

    public String getIdAsString()
    {
        return PREFIX + m_id;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof MessageId) && ((MessageId)obj).m_id == m_id;
    }

    public int hashCode()
    {
        return (int)(m_id ^ (m_id >>> 32));
    }

    public String toString()
    {
        return getIdAsString();
    }
}
