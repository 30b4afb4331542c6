/*
 * Queue destination whose queue name is simply the destination name.
 */
package jrun.jms.core.client;

import javax.jms.JMSException;
import javax.jms.Queue;

public class JmsQueue extends JmsDestination implements Queue
{
    static final long serialVersionUID = 1L;

    public JmsQueue(String name)
    {
        super(name);
    }

    public String getQueueName() throws JMSException
    {
        return getName();
    }
}
