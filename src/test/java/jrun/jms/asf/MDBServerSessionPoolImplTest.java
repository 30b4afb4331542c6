/*
 * Drives MDBServerSessionPoolImpl the way a message-driven container would: an anonymous
 * ASFService hands out listeners that record message text, the pool is given to a connection
 * consumer on a temporary queue, three messages are sent from a second connection, and the test
 * waits until all three are heard before shutting down.
 */
package jrun.jms.asf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.jms.wrapper.enterprise.ConnectionWrapper;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;
import jrun.naming.NamingServiceTest;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A pool of server sessions delivers the messages of a queue to the listeners its container
 * gives, the way the message-driven bean container uses it.
 */
public class MDBServerSessionPoolImplTest
{
    @Test
    public void deliversToTheContainersListeners() throws Exception
    {
        TestServer.start();
        Context ctx = new InitialContext(NamingServiceTest.serverEnvironment());
        JRunConnectionFactoryWrapper factory = (JRunConnectionFactoryWrapper)ctx.lookup("jms/QueueConnectionFactory");

        // Synchronized because listeners run on the pool's threads while the test thread polls the
        // size.
        final List heard = Collections.synchronizedList(new ArrayList());
        // Each call to getMessageListener returns a new listener, all writing to the same list;
        // freeing and linking do nothing here.
        ASFService container = new ASFService() {
            public MessageListener getMessageListener() {
                return new MessageListener() {
                    public void onMessage(Message message) {
                        try {
                            heard.add(((TextMessage)message).getText());
                        } catch (Exception e) {
                            // The exception text is recorded so a failure shows up in the final
                            // comparison instead of being lost on a pool thread.
                            heard.add(e.toString());
                        }
                    }
                };
            }

            public void freeMessageListener(MessageListener listener) {
            }

            public void linkMessageListener(MessageListener listener, ServerSession session) {
            }
        };

        // Cast to ConnectionWrapper because the pool's constructor takes that type.
        ConnectionWrapper connection = (ConnectionWrapper)factory.createQueueConnection(false);
        // A queue of its own, which no other consumer of the server reads.
        Queue queue = ((QueueConnection)connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
                                                   .createTemporaryQueue();
        MDBServerSessionPoolImpl pool = new MDBServerSessionPoolImpl(connection, container, false,
                                                                     Session.AUTO_ACKNOWLEDGE, 2, 1);
        // A null selector takes every message, and the last argument allows at most one message
        // per server session at a time.
        ConnectionConsumer consumer = ((QueueConnection)connection).createConnectionConsumer(queue, null, pool, 1);
        // Delivery to the pool starts only once the connection is started.
        connection.start();

        QueueConnection sending = factory.createQueueConnection();
        QueueSession session = sending.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(queue);
        for (int i = 0; i < 3; i++)
            sender.send(session.createTextMessage("message " + i));
        // Polls every 100 ms for up to 100 rounds, about 10 seconds, stopping as soon as three
        // messages are heard.
        for (int i = 0; i < 100 && heard.size() < 3; i++)
            Thread.sleep(100);
        sending.close();
        // The pool is stopped before the consumer and the connection it was built on are closed.
        pool.stopPool();
        consumer.close();
        connection.close();

        // Sorted because several server sessions may deliver the messages in any order.
        Collections.sort(heard);
        assertEquals("[message 0, message 1, message 2]", heard.toString());
    }
}
