package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * A durable consumer as stored: its name and its topic.
 */
public class Consumer implements Serializable
{
    /**
     * The fixed value lets stored consumers be read back after compatible class changes.
     */
    static final long serialVersionUID = 1L;

    private String m_name;
    private String m_topicName;

    public Consumer(String name, String topicName)
    {
        m_name = name;
        m_topicName = topicName;
    }

    public String getName()
    {
        return m_name;
    }

    public String getTopicName()
    {
        return m_topicName;
    }
}
