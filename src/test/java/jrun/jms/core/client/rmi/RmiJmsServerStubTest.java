/*
 * Exercises the server's JMS provider as a client through JNDI: setUp starts the server, opens a
 * queue and a topic connection and makes a temporary queue, and tearDown closes both connections.
 * Queue tests work on that temporary queue and topic tests on the shipped SampleTopic, covering
 * message bodies and selectors, delivery modes, acknowledgement, transactions, temporary
 * destinations, browsing, expiry and login checks.
 */
package jrun.jms.core.client.rmi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.naming.NamingServiceTest;

import solberel.kernel.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A client in another JVM uses the server's JMS provider over the RMI transport, through the
 * connection factories and destinations the shipped resources bind in JNDI.
 */
public class RmiJmsServerStubTest
{
    /**
     * The four fields are set afresh by setUp before each test.
     */
    private QueueConnection queueConnection;
    private TopicConnection topicConnection;
    private Queue queue;
    private Topic topic;

    static Context context() throws Exception
    {
        return new InitialContext(NamingServiceTest.serverEnvironment());
    }

    @Before
    public void setUp() throws Exception
    {
        TestServer.start();
        Context ctx = context();
        queueConnection = ((QueueConnectionFactory)ctx.lookup("jms/QueueConnectionFactory")).createQueueConnection();
        topicConnection = ((TopicConnectionFactory)ctx.lookup("jms/TopicConnectionFactory")).createTopicConnection();
        topic = (Topic)ctx.lookup("jms/topic/SampleTopic");
        // Only the queue connection is started here; topic tests start theirs after creating their
        // subscribers or setting a client id, which must come before other use of a connection.
        queueConnection.start();
        // The queue tests use a queue of their own, which no other consumer of the server reads.
        queue = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
    }

    @After
    public void tearDown() throws Exception
    {
        queueConnection.close();
        topicConnection.close();
    }

    /**
     * Returns null for a null message, such as a receive that timed out, so assertions can compare
     * the text directly.
     */
    private static String text(Message message) throws Exception
    {
        return (message == null) ? null : ((TextMessage)message).getText();
    }

    @Test
    public void sendsAndReceivesEveryMessageTypeWithSelectors() throws Exception
    {
        QueueSession session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(queue);
        TextMessage text = session.createTextMessage("text");
        // Sent first and marked skipped, so the selector below must pass over it.
        text.setStringProperty("kind", "skipped");
        sender.send(text);
        ObjectMessage object = session.createObjectMessage(new ArrayList(Arrays.asList(new String[] { "a", "b" })));
        MapMessage map = session.createMapMessage();
        map.setInt("count", 3);
        map.setString("name", "map");
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeLong(42L);
        bytes.writeUTF("bytes");
        StreamMessage stream = session.createStreamMessage();
        stream.writeString("7");
        stream.writeDouble(1.5);
        // Sent in this order with index 0 to 3, which is the order the receiver must return them
        // in.
        Message[] messages = { object, map, bytes, stream };
        for (int i = 0; i < messages.length; i++) {
            messages[i].setStringProperty("kind", "wanted");
            messages[i].setIntProperty("index", i);
            sender.send(messages[i]);
        }

        // The selector admits only the four wanted messages; the map arriving second carries index
        // 1.
        QueueReceiver receiver = session.createReceiver(queue, "kind = 'wanted' AND index >= 0");
        // List.equals compares elements, so the deserialized ArrayList equals the Arrays.asList
        // list.
        assertEquals(Arrays.asList(new String[] { "a", "b" }), ((ObjectMessage)receiver.receive(5000)).getObject());
        MapMessage gotMap = (MapMessage)receiver.receive(5000);
        assertEquals(3, gotMap.getInt("count"));
        assertEquals("map", gotMap.getString("name"));
        assertEquals(1, gotMap.getIntProperty("index"));
        BytesMessage gotBytes = (BytesMessage)receiver.receive(5000);
        assertEquals(42L, gotBytes.readLong());
        assertEquals("bytes", gotBytes.readUTF());
        StreamMessage gotStream = (StreamMessage)receiver.receive(5000);
        // The string 7 written to the stream must be readable as an int through the StreamMessage
        // conversion rules.
        assertEquals(7, gotStream.readInt());
        assertEquals(1.5, gotStream.readDouble(), 0);
        // Nothing else matches the selector, though the skipped text message is still in the
        // queue.
        assertNull(receiver.receiveNoWait());
        receiver.close();
        // A receiver without a selector gets the text message that the selective one left behind.
        assertEquals("text", text(session.createReceiver(queue).receive(5000)));
    }

    @Test
    public void publishesToSubscribersAndListeners() throws Exception
    {
        TopicSession session = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Two non-durable subscribers on one topic: this one is read synchronously, the other
        // through a listener.
        TopicSubscriber subscriber = session.createSubscriber(topic);
        final List heard = Collections.synchronizedList(new ArrayList());
        session.createSubscriber(topic).setMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                try {
                    heard.add(text(message));
                } catch (Exception e) {
                    heard.add(e.toString());
                }
            }
        });
        // Started after both subscribers exist, so each gets the published message.
        topicConnection.start();
        session.createPublisher(topic).publish(session.createTextMessage("news"));
        assertEquals("news", text(subscriber.receive(5000)));
        // Waits up to about 5 seconds for the listener thread.
        for (int i = 0; i < 50 && heard.isEmpty(); i++)
            Thread.sleep(100);
        // Exactly one entry shows the listener got the message once.
        assertEquals(Collections.singletonList("news"), heard);
    }

    @Test
    public void durableSubscriberGetsWhatWasPublishedWhileAway() throws Exception
    {
        // Set as the first action on the connection, as a durable subscription needs a client id.
        topicConnection.setClientID("durable-test");
        topicConnection.start();
        TopicSession session = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Creating and closing registers the subscription while no consumer is active.
        session.createDurableSubscriber(topic, "away").close();
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("while away"));
        // Reopening the same name delivers what was published while it was closed.
        TopicSubscriber subscriber = session.createDurableSubscriber(topic, "away");
        assertEquals("while away", text(subscriber.receive(5000)));
        subscriber.close();
        session.unsubscribe("away");
        // Published after the subscription was removed, so the new subscription created next must
        // not see it.
        publisher.publish(session.createTextMessage("after unsubscribe"));
        subscriber = session.createDurableSubscriber(topic, "away");
        assertNull(subscriber.receive(1000));
        subscriber.close();
        session.unsubscribe("away");
    }

    @Test
    public void transactedSessionCommitsAndRollsBack() throws Exception
    {
        // The acknowledgement mode is ignored for a transacted session, so 0 is passed.
        QueueSession session = queueConnection.createQueueSession(true, 0);
        QueueSender sender = session.createSender(queue);
        QueueReceiver receiver = session.createReceiver(queue);
        sender.send(session.createTextMessage("rolled back"));
        // The rollback discards the uncommitted send.
        session.rollback();
        sender.send(session.createTextMessage("committed"));
        // The committed send is not visible until the commit below.
        assertNull(receiver.receiveNoWait());
        session.commit();
        Message message = receiver.receive(5000);
        assertEquals("committed", text(message));
        // Rolling back the receive puts the message back, and the next receive gets it marked as
        // redelivered.
        session.rollback();
        message = receiver.receive(5000);
        assertEquals("committed", text(message));
        assertTrue(message.getJMSRedelivered());
        session.commit();
        // After the commit the message is consumed and the queue is empty.
        assertNull(receiver.receiveNoWait());
    }

    @Test
    public void clientAcknowledgeRedeliversWhatWasNotAcknowledged() throws Exception
    {
        QueueSession session = queueConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        session.createSender(queue).send(session.createTextMessage("ack me"));
        QueueReceiver receiver = session.createReceiver(queue);
        Message message = receiver.receive(5000);
        assertFalse(message.getJMSRedelivered());
        // recover redelivers every message not yet acknowledged, so the same message comes back
        // flagged redelivered.
        session.recover();
        message = receiver.receive(5000);
        assertEquals("ack me", text(message));
        assertTrue(message.getJMSRedelivered());
        message.acknowledge();
        // After the acknowledge, recover has nothing left to redeliver.
        session.recover();
        assertNull(receiver.receiveNoWait());
    }

    @Test
    public void temporaryDestinationsBelongToTheirConnection() throws Exception
    {
        QueueSession session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue replies = session.createTemporaryQueue();
        QueueSender sender = session.createSender(queue);
        Message request = session.createTextMessage("request");
        request.setJMSReplyTo(replies);
        sender.send(request);
        Message received = session.createReceiver(queue).receive(5000);
        // The reply goes to the destination read back from the received message, so the JMSReplyTo
        // header must survive the round trip.
        session.createSender((Queue)received.getJMSReplyTo()).send(session.createTextMessage("reply"));
        assertEquals("reply", text(session.createReceiver(replies).receive(5000)));

        topicConnection.start();
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryTopic events = topicSession.createTemporaryTopic();
        // Subscribed before publishing, since a non-durable subscriber only gets messages
        // published while it exists.
        TopicSubscriber subscriber = topicSession.createSubscriber(events);
        topicSession.createPublisher(events).publish(topicSession.createTextMessage("event"));
        assertEquals("event", text(subscriber.receive(5000)));
    }

    @Test
    public void browserShowsWithoutConsuming() throws Exception
    {
        QueueSession session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("first"));
        sender.send(session.createTextMessage("second"));
        QueueBrowser browser = session.createBrowser(queue);
        List browsed = new ArrayList();
        // The browser lists messages in send order without consuming them, as the receiver then
        // gets both.
        for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();)
            browsed.add(text((Message)e.nextElement()));
        assertEquals(Arrays.asList(new String[] { "first", "second" }), browsed);
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("first", text(receiver.receive(5000)));
        assertEquals("second", text(receiver.receive(5000)));
    }

    @Test
    public void expiredMessagesAreDropped() throws Exception
    {
        QueueSession session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // Time-to-live of 500 ms; the 1500 ms sleep below is well past it.
        session.createSender(queue).send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 500);
        Thread.sleep(1500);
        // Both the browser and a receiver must find nothing once the message has expired.
        assertFalse(session.createBrowser(queue).getEnumeration().hasMoreElements());
        assertNull(session.createReceiver(queue).receiveNoWait());
    }

    @Test
    public void authenticatesTheUserOfAConnection() throws Exception
    {
        QueueConnectionFactory factory = (QueueConnectionFactory)context().lookup("jms/QueueConnectionFactory");
        // Valid credentials open a connection, which is closed at once.
        factory.createQueueConnection("admin", "admin").close();
        try {
            // A wrong password must raise JMSSecurityException; any other exception ends the test
            // as an error.
            factory.createQueueConnection("admin", "wrong");
            fail("a wrong password");
        } catch (JMSSecurityException e) {
            // expected
        }
    }
}
