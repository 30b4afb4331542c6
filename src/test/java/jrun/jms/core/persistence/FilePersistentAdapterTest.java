package jrun.jms.core.persistence;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsQueueConnectionFactory;
import jrun.jms.core.client.JmsTopic;
import jrun.jms.core.client.JmsTopicConnectionFactory;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.messagemgr.MessageMgr;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Persistent messages of a queue and of a durable subscription, stored by the file adapter,
 * are there again when the provider starts over the same files; what was consumed, and what
 * was not persistent, is not.
 */
public class FilePersistentAdapterTest
{
    private static final String INTRAVM = "jrun.jms.core.client.intravm.IntravmJmsServerStub";

    private File dir;

    @After
    public void tearDown()
    {
        MessageMgr.instance().reset();
        delete(dir);
    }

    private static void delete(File file)
    {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    private PersistentAdapter startProvider(PersistenceManagerMetaData metaData) throws Exception
    {
        FilePersistentAdapter adapter = new FilePersistentAdapter(null);
        adapter.setupPersistentStore(metaData);
        MessageMgr.instance().start(adapter);
        return adapter;
    }

    private static String text(Message message) throws Exception
    {
        return (message == null) ? null : ((TextMessage)message).getText();
    }

    @Test
    public void persistentMessagesSurviveARestart() throws Exception
    {
        dir = File.createTempFile("jms", "store");
        dir.delete();
        dir.mkdirs();
        File config = new File(dir, "jrun-jms.xml");
        FileWriter writer = new FileWriter(config);
        writer.write("<jms-config><persistence-manager><persistence-adapter><type>file</type><adapter-config>"
                     + "<dir-path>" + dir + "</dir-path><dir-name>db</dir-name>"
                     + "</adapter-config></persistence-adapter></persistence-manager></jms-config>");
        writer.close();
        ConfigurationManagerService.instance().load(config);
        PersistenceManagerMetaData metaData =
            ConfigurationManagerService.instance().getConfig().getPersistenceManagerMetaData();

        startProvider(metaData);
        JmsQueue queue = new JmsQueue("orders");
        JmsTopic topic = new JmsTopic("news");
        MessageMgr.instance().addDestination(queue, true);
        MessageMgr.instance().addDestination(topic, true);

        QueueConnection queueConnection =
            new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        queueConnection.start();
        QueueSession session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("consumed"));
        sender.send(session.createTextMessage("lost"), DeliveryMode.NON_PERSISTENT, 4, 0);
        sender.send(session.createTextMessage("kept"));
        assertEquals("consumed", text(session.createReceiver(queue).receiveNoWait()));

        TopicConnection topicConnection =
            new JmsTopicConnectionFactory(INTRAVM, new Hashtable()).createTopicConnection();
        topicConnection.setClientID("client");
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        topicSession.createDurableSubscriber(topic, "reader").close();
        topicSession.createPublisher(topic).publish(topicSession.createTextMessage("published"));
        queueConnection.close();
        topicConnection.close();

        MessageMgr.instance().reset();
        startProvider(metaData);

        queueConnection = new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        queueConnection.start();
        session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("kept", text(receiver.receiveNoWait()));
        assertNull(receiver.receiveNoWait());

        topicConnection = new JmsTopicConnectionFactory(INTRAVM, new Hashtable()).createTopicConnection();
        topicConnection.setClientID("client");
        topicConnection.start();
        topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals("published", text(topicSession.createDurableSubscriber(topic, "reader").receiveNoWait()));
        queueConnection.close();
        topicConnection.close();

        // What was consumed after the restart is gone after the next one.
        MessageMgr.instance().reset();
        PersistentAdapter adapter = startProvider(metaData);
        assertEquals(0, adapter.getQueueMessageCount("orders"));
        assertEquals(0, adapter.getDurableConsumerMessageCount("news", "client.reader"));
    }
}
