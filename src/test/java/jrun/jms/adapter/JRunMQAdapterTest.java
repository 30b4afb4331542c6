/*
 * Starts the test server and checks through JNDI that the shipped JMS factories and destinations
 * are bound, then checks persistence: with the server down the file store is opened directly to
 * count what a durable subscription holds, and after a restart only the unexpired message is
 * delivered.
 */
package jrun.jms.adapter;

import java.io.File;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.persistence.FilePersistentAdapter;
import jrun.naming.NamingServiceTest;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The JMS service of the shipped server: it starts from jrun.xml, binds the factories and
 * destinations the shipped resources declare, and keeps persistent messages across a restart.
 */
public class JRunMQAdapterTest
{
    /**
     * Each call builds a new InitialContext from the server environment, so no naming state is
     * kept between lookups.
     */
    private static Context context() throws Exception
    {
        return new InitialContext(NamingServiceTest.serverEnvironment());
    }

    @Test
    public void bindsTheShippedFactoriesAndDestinations() throws Exception
    {
        TestServer.start();
        Context ctx = context();
        // The casts make a lookup bound to the wrong type fail with ClassCastException rather than
        // pass the null check.
        assertNotNull((QueueConnectionFactory)ctx.lookup("jms/QueueConnectionFactory"));
        assertNotNull((TopicConnectionFactory)ctx.lookup("jms/TopicConnectionFactory"));
        assertNotNull((QueueConnectionFactory)ctx.lookup("jms/DefaultQueueConnectionFactory"));
        assertNotNull((QueueConnectionFactory)ctx.lookup("jms_provider/RMI/QueueConnectionFactory"));
        assertEquals("SampleQueue", ((Queue)ctx.lookup("jms/queue/SampleQueue")).getQueueName());
        assertEquals("SampleTopic", ((Topic)ctx.lookup("jms/topic/SampleTopic")).getTopicName());
    }

    /**
     * A durable subscription of the shipped topic keeps a persistent message across a restart;
     * the lease of a message that expires meanwhile runs out in the JMS scheduler, which takes the
     * message out of the store.
     */
    @Test
    public void persistentMessagesSurviveARestart() throws Exception
    {
        TestServer.start();
        Topic topic = (Topic)context().lookup("jms/topic/SampleTopic");
        TopicConnection connection = ((TopicConnectionFactory)context().lookup("jms/TopicConnectionFactory")).createTopicConnection();
        // Client id and subscription name together identify the durable subscription; the store
        // later counts it under restart.reader.
        connection.setClientID("restart");
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Creating and closing the subscriber registers the subscription with no active consumer,
        // so the publications below are kept for it.
        session.createDurableSubscriber(topic, "reader").close();
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("before restart"));
        // Persistent with a time-to-live of 300 ms, so it expires during the sleep below.
        publisher.publish(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 300);
        connection.close();
        // 1500 ms is well past the 300 ms lifetime, leaving time for the scheduler to drop the
        // expired message before the server stops.
        Thread.sleep(1500);

        // The store is opened directly while the server is down, using the same jrun-jms.xml and
        // server root the server uses.
        TestServer.stop();
        ConfigurationManagerService.instance().load(new File(TestServer.getRootDirectory(),
                                                             "servers/default/SERVER-INF/jrun-jms.xml"));
        PersistenceManagerMetaData metaData =
            ConfigurationManagerService.instance().getConfig().getPersistenceManagerMetaData();
        metaData.setServerRootDirPath(new File(TestServer.getRootDirectory(), "servers/default").getPath());
        FilePersistentAdapter store = new FilePersistentAdapter(null);
        store.setupPersistentStore(metaData);
        // A count of 1 means the plain message was persisted and the expired one was already taken
        // out.
        assertEquals(1, store.getDurableConsumerMessageCount("SampleTopic", "restart.reader"));
        // Closed before the restart so the server can open the store again.
        store.closePersistentStore();
        TestServer.start();

        // The first call after the restart finds the naming connection of the old server gone.
        try {
            // Only CommunicationException is swallowed; any other failure of this lookup ends the
            // test.
            context().lookup("jms");
        } catch (CommunicationException e) {
            // the next call connects again
        }
        connection = ((TopicConnectionFactory)context().lookup("jms/TopicConnectionFactory")).createTopicConnection();
        // Same client id and subscription name as before the restart, so the subscriber reattaches
        // to the stored subscription.
        connection.setClientID("restart");
        connection.start();
        session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createDurableSubscriber(topic, "reader");
        TextMessage message = (TextMessage)subscriber.receive(5000);
        // A second receive that waits a second and gets nothing shows the expired message was not
        // delivered.
        Message next = subscriber.receive(1000);
        subscriber.close();
        // The subscriber is closed first, then the subscription is removed so nothing stays stored
        // for later runs.
        session.unsubscribe("reader");
        connection.close();
        assertEquals("before restart", message.getText());
        assertNull(next);
    }
}
