package jrun.jms.asf;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;

/**
 * Gives the message listeners of a server session pool and takes them back.
 */
public interface ASFService
{
    public MessageListener getMessageListener() throws JMSException;

    public void freeMessageListener(MessageListener listener) throws JMSException;

    /**
     * Ties a listener obtained from getMessageListener to the server session that runs it.
     */
    public void linkMessageListener(MessageListener listener, ServerSession session) throws JMSException;
}
