package jrun.jms.core.client;

import java.util.Vector;

import javax.jms.Message;

/**
 * Receives the messages the server pushes to a session.
 */
public interface JmsMessageListener
{
    public void onMessage(Message message);

    /**
     * Each element must be a Message. JmsSession delivers them one at a time, in order.
     */
    public void onMessages(Vector messages);
}
