/*
 * Runs the message provider in-process over a temporary store folder. The provider is restarted by
 * resetting MessageMgr and starting it on a new adapter built from the same metadata. configure
 * rewrites the shipped jrun-jms.xml to choose the adapter type and point it at the folder, loads
 * that file and returns its persistence metadata; startProvider then builds, sets up and starts
 * the adapter. Clients connect through the intravm stub, send or publish, and read back after a
 * restart. tearDown resets MessageMgr and deletes the folder, so each test starts with no
 * destinations and no stored state.
 */
package jrun.jms.core.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.jms.BytesMessage;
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

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solberel.persistence.PersistenceStore;
import solberel.persistence.PersistenceStoreFactory;
import solberel.persistence.SerializablePersistentObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Persistent messages of a queue and of a durable subscription, stored by the file adapter or
 * by the database adapter (on H2), are there again when the provider starts over the same
 * store; what was consumed, and what was not persistent, is not. The adapters are set up from
 * the server's shipped jrun-jms.xml.
 */
public class PersistentAdapterTest
{
    /**
     * Class name of the server stub passed to the connection factories, so clients reach the
     * provider running in this JVM.
     */
    private static final String INTRAVM = "jrun.jms.core.client.intravm.IntravmJmsServerStub";

    private File dir;

    @Before
    public void setUp() throws Exception
    {
        // createTempFile gives a unique name. Deleting that file and making a directory in its
        // place turns the name into an empty folder.
        dir = File.createTempFile("jms", "store");
        dir.delete();
        dir.mkdirs();
    }

    @After
    public void tearDown()
    {
        MessageMgr.instance().reset();
        delete(dir);
    }

    private static void delete(File file)
    {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // before their folder.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    /**
     * The shipped configuration, with the adapter of the given type keeping its files in the
     * test's folder.
     */
    private PersistenceManagerMetaData configure(String type) throws Exception
    {
        // jrun.home defaults to the working directory when the property is unset.
        File shipped = new File(System.getProperty("jrun.home", "."), "servers/default/SERVER-INF/jrun-jms.xml");
        byte[] bytes = new byte[(int)shipped.length()];
        FileInputStream in = new FileInputStream(shipped);
        in.read(bytes);
        in.close();
        // Only the first <type>file</type> and the first <dir-name>default</dir-name> are
        // replaced. The second replacement inserts a dir-path to the test folder and renames the
        // store to db. If either element is absent, replaceFirst changes nothing and that setting
        // stays as shipped.
        String text = new String(bytes, "ISO-8859-1")
            .replaceFirst("<type>file</type>", "<type>" + type + "</type>")
            .replaceFirst("<dir-name>default</dir-name>", "<dir-path>" + dir + "</dir-path><dir-name>db</dir-name>");
        // The rewritten configuration lives in the test folder, so tearDown removes it along with
        // the store.
        File config = new File(dir, "jrun-jms.xml");
        FileOutputStream out = new FileOutputStream(config);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        ConfigurationManagerService.instance().load(config);
        return ConfigurationManagerService.instance().getConfig().getPersistenceManagerMetaData();
    }

    private PersistentAdapter startProvider(PersistenceManagerMetaData metaData) throws Exception
    {
        // Resetting first drops the destinations and messages held in memory, so whatever is found
        // afterward must come from the store.
        MessageMgr.instance().reset();
        PersistentAdapter adapter = PersistentAdapterFactory.createPersistentAdapter(metaData, null);
        adapter.setupPersistentStore(metaData);
        MessageMgr.instance().start(adapter);
        return adapter;
    }

    private static String text(Message message) throws Exception
    {
        return (message == null) ? null : ((TextMessage)message).getText();
    }

    @Test
    public void fileAdapterKeepsMessagesAcrossARestart() throws Exception
    {
        keepsMessagesAcrossARestart(configure("file"));
    }

    @Test
    public void databaseAdapterKeepsMessagesAcrossARestart() throws Exception
    {
        // Sets the initial-context factory to MemoryContextFactory, so JNDI lookups made during
        // the test read its bindings map.
        System.setProperty("java.naming.factory.initial", MemoryContextFactory.class.getName());
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, so its data outlives each restart within this JVM.
        dataSource.setURL("jdbc:h2:mem:jms;DB_CLOSE_DELAY=-1");
        dataSource.setUser("sa");
        MemoryContextFactory.bindings.put("jdbc/jms", dataSource);
        try {
            keepsMessagesAcrossARestart(configure("rdbm"));
        } finally {
            // Removed in finally so the property does not leak into later tests in the same JVM,
            // even when the test fails.
            System.getProperties().remove("java.naming.factory.initial");
        }
    }

    @Test
    public void fileStoreKeepsTheNewestStateOfARewrittenKey() throws Exception
    {
        // Opens a file store directly in the test folder under the name handles, without starting
        // the provider.
        PersistenceStore store = PersistenceStoreFactory.createFilePersistenceStore(dir.getPath(), "handles", false, 0, null);
        store.store("handle", new SerializablePersistentObject("undelivered"));
        // the second write leaves as many dead records as keys, so the file is compacted
        store.store("handle", new SerializablePersistentObject("delivered"));
        SerializablePersistentObject loaded = new SerializablePersistentObject(null);
        store.load("handle", loaded);
        // The load must return the second value written for the key, not the first.
        assertEquals("delivered", loaded.getObject());
    }

    @Test
    public void fileAdapterKeepsABytesMessageAcrossARestart() throws Exception
    {
        PersistenceManagerMetaData metaData = configure("file");
        startProvider(metaData);
        JmsQueue queue = new JmsQueue("orders");
        MessageMgr.instance().addDestination(queue, true);
        QueueConnection connection =
            new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        BytesMessage message = session.createBytesMessage();
        // 78 is written as a four-byte int. Reading it back after the restart shows that the body
        // survived, not only the headers.
        message.writeInt(78);
        session.createSender(queue).send(message);
        // The connection is never started, because sending does not need it; only receiving does,
        // as after the restart.
        connection.close();

        // The second start builds a new adapter over the same files.
        PersistentAdapter adapter = startProvider(metaData);
        connection = new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        connection.start();
        message = (BytesMessage)connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
            .createReceiver(queue).receiveNoWait();
        assertEquals(78, message.readInt());
        connection.close();
        // Closes the store opened by the last start before tearDown deletes the folder.
        adapter.closePersistentStore();
    }

    private void keepsMessagesAcrossARestart(PersistenceManagerMetaData metaData) throws Exception
    {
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
        // The first and third sends use the default delivery mode, which is persistent; the second
        // is explicitly NON_PERSISTENT with a time to live of 0, meaning no expiry.
        sender.send(session.createTextMessage("consumed"));
        sender.send(session.createTextMessage("lost"), DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, 0);
        sender.send(session.createTextMessage("kept"));
        // AUTO_ACKNOWLEDGE acknowledges the first message as it is received, so consumed must not
        // come back after the restart.
        assertEquals("consumed", text(session.createReceiver(queue).receiveNoWait()));

        TopicConnection topicConnection =
            new JmsTopicConnectionFactory(INTRAVM, new Hashtable()).createTopicConnection();
        // A durable subscription is identified by client ID plus subscription name, so the same
        // client and reader must be used after each restart.
        topicConnection.setClientID("client");
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Creating and closing the subscriber registers the durable subscription; the message
        // published while it is inactive must be kept for it.
        topicSession.createDurableSubscriber(topic, "reader").close();
        topicSession.createPublisher(topic).publish(topicSession.createTextMessage("published"));
        queueConnection.close();
        topicConnection.close();

        // First restart: the store must give back kept and published, but neither consumed nor the
        // non-persistent lost.
        startProvider(metaData);
        queueConnection = new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        queueConnection.start();
        session = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("kept", text(receiver.receiveNoWait()));
        // The queue is empty after kept, which shows that lost did not survive.
        assertNull(receiver.receiveNoWait());
        topicConnection = new JmsTopicConnectionFactory(INTRAVM, new Hashtable()).createTopicConnection();
        topicConnection.setClientID("client");
        topicConnection.start();
        topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Receiving here consumes the topic message and acknowledges it automatically.
        assertEquals("published", text(topicSession.createDurableSubscriber(topic, "reader").receiveNoWait()));
        queueConnection.close();
        topicConnection.close();

        // What was consumed after the restart is gone after the next one.
        PersistentAdapter adapter = startProvider(metaData);
        queueConnection = new JmsQueueConnectionFactory(INTRAVM, new Hashtable()).createQueueConnection();
        queueConnection.start();
        // Nothing is left, because kept was acknowledged after the first restart and so removed
        // from the store.
        assertNull(queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue)
                   .receiveNoWait());
        topicConnection = new JmsTopicConnectionFactory(INTRAVM, new Hashtable()).createTopicConnection();
        topicConnection.setClientID("client");
        topicConnection.start();
        assertNull(topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
                   .createDurableSubscriber(topic, "reader").receiveNoWait());
        queueConnection.close();
        topicConnection.close();
        adapter.closePersistentStore();
    }
}
