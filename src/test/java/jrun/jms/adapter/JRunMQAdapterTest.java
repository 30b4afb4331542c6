package jrun.jms.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.persistence.FilePersistentAdapter;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The JMS service of the shipped server: it starts from jrun.xml, binds the factories and
 * destinations the shipped resources declare, keeps persistent messages across a restart, and
 * drops expired ones through the JMS scheduler.
 */
public class JRunMQAdapterTest
{
    private static Context context() throws Exception
    {
        Properties env = new Properties();
        FileInputStream in = new FileInputStream(new File(TestServer.getRootDirectory(),
                                                          "servers/default/SERVER-INF/jndi.properties"));
        env.load(in);
        in.close();
        return new InitialContext(env);
    }

    @Test
    public void bindsTheShippedFactoriesAndDestinations() throws Exception
    {
        TestServer.start();
        Context ctx = context();
        assertNotNull((QueueConnectionFactory)ctx.lookup("jms/QueueConnectionFactory"));
        assertNotNull((TopicConnectionFactory)ctx.lookup("jms/TopicConnectionFactory"));
        assertNotNull((QueueConnectionFactory)ctx.lookup("jms/DefaultQueueConnectionFactory"));
        assertNotNull((QueueConnectionFactory)ctx.lookup("jms_provider/RMI/QueueConnectionFactory"));
        assertEquals("SampleQueue", ((Queue)ctx.lookup("jms/queue/SampleQueue")).getQueueName());
        assertEquals("SampleTopic", ((Topic)ctx.lookup("jms/topic/SampleTopic")).getTopicName());
    }

    @Test
    public void persistentMessagesSurviveARestart() throws Exception
    {
        TestServer.start();
        Context ctx = context();
        QueueConnectionFactory factory = (QueueConnectionFactory)ctx.lookup("jms/QueueConnectionFactory");
        Queue queue = (Queue)ctx.lookup("jms/queue/SampleQueue");
        QueueConnection connection = factory.createQueueConnection();
        connection.start();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(queue);
        while (receiver.receiveNoWait() != null)
            ;
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("before restart"));
        sender.send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, 4, 300);
        connection.close();
        Thread.sleep(1500);

        // The lease of the expiring message ran out in the JMS scheduler, which took it from
        // the store; the other one is still stored.
        TestServer.stop();
        ConfigurationManagerService.instance().load(new File(TestServer.getRootDirectory(),
                                                             "servers/default/SERVER-INF/jrun-jms.xml"));
        PersistenceManagerMetaData metaData =
            ConfigurationManagerService.instance().getConfig().getPersistenceManagerMetaData();
        metaData.setServerRootDirPath(new File(TestServer.getRootDirectory(), "servers/default").getPath());
        FilePersistentAdapter store = new FilePersistentAdapter(null);
        store.setupPersistentStore(metaData);
        assertEquals(1, store.getQueueMessageCount("SampleQueue"));
        store.closePersistentStore();

        TestServer.start();

        // The first call after the restart finds the naming connection of the old server gone.
        try {
            context().lookup("jms");
        } catch (CommunicationException e) {
            // the next call connects again
        }
        connection = ((QueueConnectionFactory)context().lookup("jms/QueueConnectionFactory")).createQueueConnection();
        connection.start();
        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        TextMessage message = (TextMessage)session.createReceiver(queue).receive(5000);
        connection.close();
        assertEquals("before restart", message.getText());
    }
}
