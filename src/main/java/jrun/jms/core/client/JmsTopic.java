package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Topic;

public class JmsTopic extends JmsDestination implements Topic
{
    static final long serialVersionUID = 1L;

    public JmsTopic(String name)
    {
        super(name);
    }

    public String getTopicName() throws JMSException
    {
        return getName();
    }

    /**
     * A topic name with a '*' stands for every topic it matches.
     */
    public boolean isWildCard()
    {
        // A '*' anywhere counts: "orders.*" is a wildcard and "orders" is not.
        return getName().indexOf('*') >= 0;
    }
}
