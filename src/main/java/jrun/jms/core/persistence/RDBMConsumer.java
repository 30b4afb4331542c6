package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * A row of the consumers table: a durable consumer and its topic.
 */
public class RDBMConsumer implements Serializable
{
    /**
     * Kept fixed so that serialized rows stay readable while the fields stay compatible.
     */
    static final long serialVersionUID = 1L;

    long key;
    String name;
    String topic;

    public RDBMConsumer()
    {
    }

    public void setKey(long key)
    {
        this.key = key;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setTopic(String topic)
    {
        this.topic = topic;
    }
}
