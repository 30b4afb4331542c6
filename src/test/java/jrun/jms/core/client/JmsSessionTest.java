/*
 * Runs the message manager inside this JVM and talks to it over the in-VM stub, so each test uses
 * real sessions with no network. setUp creates one queue, one topic and a started queue
 * connection. tearDown closes that connection and resets the manager. Most receives use
 * receiveNoWait, which returns null at once when nothing is ready.
 */
package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import jrun.jms.core.messagemgr.MessageMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of acknowledgement, redelivery, expiry, priority and no-local subscribers, over the
 * in-VM transport.
 */
public class JmsSessionTest
{
    /**
     * The stub class name the connection factories load for the in-VM transport.
     */
    private static final String INTRAVM = "jrun.jms.core.client.intravm.IntravmJmsServerStub";

    private QueueConnection connection;
    private JmsQueue queue;

    @Before
    public void setUp() throws Exception
    {
        MessageMgr.instance().start(null);
        queue = new JmsQueue("queue");
        MessageMgr.instance().addDestination(queue, true);
        MessageMgr.instance().addDestination(new JmsTopic("topic"), true);
        // Started so that receivers get messages; a stopped JMS connection delivers nothing.
        connection = new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        connection.start();
    }

    @After
    public void tearDown() throws Exception
    {
        connection.close();
        MessageMgr.instance().reset();
    }

    /**
     * Each send uses its own auto-acknowledge session, closed at once, so it leaves no
     * unacknowledged messages behind.
     */
    private void send(String text) throws Exception
    {
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createSender(queue).send(session.createTextMessage(text));
        session.close();
    }

    private static String text(Message message) throws Exception
    {
        return (message == null) ? null : ((TextMessage)message).getText();
    }

    @Test
    public void autoAcknowledgeConsumesOnDelivery() throws Exception
    {
        send("one");
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals("one", text(session.createReceiver(queue).receiveNoWait()));
        // recover has nothing to give back, because the auto-acknowledged message counted as
        // consumed on delivery; a new session then finds the queue empty.
        session.recover();
        session.close();
        QueueSession other = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        assertNull(other.createReceiver(queue).receiveNoWait());
    }

    @Test
    public void clientAcknowledgeRedeliversWhatWasNotAcknowledged() throws Exception
    {
        send("one");
        send("two");
        QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(queue);
        Message first = receiver.receiveNoWait();
        assertEquals("one", text(first));
        assertFalse(first.getJMSRedelivered());
        assertEquals("two", text(receiver.receiveNoWait()));

        // Neither message was acknowledged, so recover redelivers from the oldest, marked as
        // redelivered.
        session.recover();
        first = receiver.receiveNoWait();
        assertEquals("one", text(first));
        assertTrue(first.getJMSRedelivered());
        // acknowledge covers what the session has consumed since the recover, which is only one;
        // the next recover then brings back two on its own.
        first.acknowledge();
        session.recover();
        assertEquals("two", text(receiver.receiveNoWait()));

        // Closing the session gives back what it had not acknowledged.
        session.close();
        // two comes back to a new session, again flagged as redelivered.
        QueueSession other = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        Message again = other.createReceiver(queue).receiveNoWait();
        assertEquals("two", text(again));
        assertTrue(again.getJMSRedelivered());
        again.acknowledge();
        other.close();
        // With two acknowledged, a fresh send is the next and only message.
        send("three");
        assertEquals("three", text(connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
                                           .createReceiver(queue).receiveNoWait()));
    }

    @Test
    public void expiredMessagesAreNotDelivered() throws Exception
    {
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(queue);
        // A time to live of 50 ms against 60000 ms; the 200 ms sleep lets the first expire, so the
        // browser and the receiver both skip it.
        sender.send(session.createTextMessage("short"), DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 50);
        sender.send(session.createTextMessage("long"), DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 60000);
        Thread.sleep(200);
        Enumeration browsed = session.createBrowser(queue).getEnumeration();
        assertEquals("long", text((Message)browsed.nextElement()));
        assertFalse(browsed.hasMoreElements());
        QueueReceiver receiver = session.createReceiver(queue);
        Message message = receiver.receiveNoWait();
        assertEquals("long", text(message));
        // The expiration is the send time plus the time to live, still in the future for long.
        assertTrue(message.getJMSExpiration() > System.currentTimeMillis());
        assertNull(receiver.receiveNoWait());
    }

    @Test
    public void aBrowserClosesAfterItsSession() throws Exception
    {
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueBrowser browser = session.createBrowser(queue);
        session.close();
        // Closing the browser after its session, and then a second time, must not throw.
        browser.close();
        browser.close();
    }

    @Test
    public void higherPriorityIsDeliveredFirst() throws Exception
    {
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(queue);
        // A time to live of 0 means no expiry; priority 8 beats 2 even though low was sent first.
        sender.send(session.createTextMessage("low"), DeliveryMode.NON_PERSISTENT, 2, 0);
        sender.send(session.createTextMessage("high"), DeliveryMode.NON_PERSISTENT, 8, 0);
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("high", text(receiver.receiveNoWait()));
        assertEquals("low", text(receiver.receiveNoWait()));
    }

    @Test
    public void noLocalSubscriberSkipsItsOwnConnection() throws Exception
    {
        JmsTopicConnectionFactory factory = new JmsTopicConnectionFactory(INTRAVM, new Hashtable());
        TopicConnection mine = factory.createTopicConnection();
        TopicConnection other = factory.createTopicConnection();
        mine.start();
        TopicSession session = mine.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSession otherSession = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        JmsTopic topic = new JmsTopic("topic");
        // With noLocal true, messages published on the connection mine are skipped, whichever of
        // its sessions sent them.
        TopicSubscriber subscriber = session.createSubscriber(topic, null, true);
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("own"));
        // The other connection is never started, and publishing does not need it to be.
        otherSession.createPublisher(topic).publish(otherSession.createTextMessage("other"));
        assertEquals("other", text(subscriber.receiveNoWait()));
        assertNull(subscriber.receiveNoWait());
        mine.close();
        other.close();
    }

    @Test
    public void closeMakesABlockedReceiveReturnNull() throws Exception
    {
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        final QueueReceiver receiver = session.createReceiver(queue);
        // A one-element array lets the anonymous thread hand back its result. The starting string
        // differs from null, so a receive that never returns fails the assertion.
        final Object[] received = { "nothing yet" };
        Thread reader = new Thread() {
            public void run() {
                try {
                    received[0] = receiver.receive();
                } catch (Exception e) {
                    received[0] = e;
                }
            }
        };
        reader.start();
        // Gives the reader time to block in receive before the receiver is closed.
        Thread.sleep(300);
        receiver.close();
        // join is bounded, so a reader that never wakes leaves the starting string in place
        // instead of hanging the test.
        reader.join(5000);
        assertNull(received[0]);
    }

    @Test(timeout = 20000)
    public void receiveWithTimeoutZeroWaitsForAMessage() throws Exception
    {
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(queue);
        new Thread() {
            public void run() {
                try {
                    // Sends 2.5 s later, while receive(0) waits with no time limit; the 20 s test
                    // timeout bounds a hang.
                    Thread.sleep(2500);
                    send("late");
                } catch (Exception e) {
                }
            }
        }.start();
        assertEquals("late", text(receiver.receive(0)));
    }
}
