/*
 * Deploys a JSP web application into the running test server, fetches its page over HTTP and
 * checks the text the page prints. A second test looks up a topic connection factory through the
 * server's JNDI environment and checks the connection it creates. Both tests start the TestServer
 * first. The first test writes its descriptors and page under the server's default directory,
 * polls until the page answers, and removes the directory in a finally block.
 */
package jrun.jms.wrapper.enterprise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.naming.NamingServiceTest;

import solberel.kernel.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A page of a web application in the server uses JMS through a resource reference with
 * container authentication: it sends and receives with a selector on a temporary queue, and
 * what it sends in a user transaction is delivered when the transaction commits, and dropped
 * when it rolls back. A transacted topic connection the container asks for is marked as the
 * container's.
 */
public class JRunConnectionFactoryWrapperTest
{
    /**
     * The page first sends "skipped" with no property and then "selected" with kind = 'wanted'.
     * Inside a user transaction it sends "rolled back", and jms.commit() is expected to throw
     * TransactionInProgressException, which prints "in progress ". That transaction is rolled
     * back, and a second one commits "committed". The selector receiver then prints "selected",
     * and the plain receiver drains what is left in order. This gives "in progress selected,
     * skipped, committed".
     */
    private static final String PAGE =
        "<%@ page contentType=\"text/plain\" import=\"javax.jms.*, javax.naming.InitialContext, "
        + "javax.transaction.UserTransaction\" %><%\n"
        + "InitialContext ctx = new InitialContext();\n"
        + "QueueConnection connection = ((QueueConnectionFactory)ctx.lookup(\"java:comp/env/jms/Factory\"))"
        + ".createQueueConnection();\n"
        + "connection.start();\n"
        + "QueueSession jms = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);\n"
        + "Queue queue = jms.createTemporaryQueue();\n"
        + "QueueSender sender = jms.createSender(queue);\n"
        + "sender.send(jms.createTextMessage(\"skipped\"));\n"
        + "Message message = jms.createTextMessage(\"selected\");\n"
        + "message.setStringProperty(\"kind\", \"wanted\");\n"
        + "sender.send(message);\n"
        + "UserTransaction transaction = (UserTransaction)ctx.lookup(\"java:comp/UserTransaction\");\n"
        + "transaction.begin();\n"
        + "sender.send(jms.createTextMessage(\"rolled back\"));\n"
        + "try { jms.commit(); } catch (TransactionInProgressException e) { out.print(\"in progress \"); }\n"
        + "transaction.rollback();\n"
        + "transaction.begin();\n"
        + "sender.send(jms.createTextMessage(\"committed\"));\n"
        + "transaction.commit();\n"
        + "out.print(((TextMessage)jms.createReceiver(queue, \"kind = 'wanted'\").receive(5000)).getText());\n"
        + "QueueReceiver receiver = jms.createReceiver(queue);\n"
        + "for (Message m; (m = receiver.receiveNoWait()) != null; )\n"
        + "    out.print(\", \" + ((TextMessage)m).getText());\n"
        + "connection.close();\n"
        + "%>";

    /**
     * Creates any missing parent directories, then writes the text as ISO-8859-1 bytes.
     */
    private static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. For a plain file or a missing path, listFiles returns null, so the loop
     * is skipped.
     */
    private static void delete(File file)
    {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    @Test
    public void aPageSendsAndReceivesThroughItsResourceReference() throws Exception
    {
        TestServer.start();
        // The directory name jmspage becomes the context path that the URL below requests.
        File app = new File(TestServer.getRootDirectory(), "servers/default/jmspage");
        // Declares the reference jms/Factory with container authentication, which the page looks
        // up as java:comp/env/jms/Factory.
        write(new File(app, "WEB-INF/web.xml"),
              "<web-app><resource-ref><res-ref-name>jms/Factory</res-ref-name>"
              + "<res-type>javax.jms.QueueConnectionFactory</res-type><res-auth>Container</res-auth>"
              + "</resource-ref></web-app>");
        // Binds the reference jms/Factory to the server's jms/DefaultQueueConnectionFactory.
        write(new File(app, "WEB-INF/jrun-web.xml"),
              "<jrun-web-app><resource-ref><res-ref-name>jms/Factory</res-ref-name>"
              + "<jndi-name>jms/DefaultQueueConnectionFactory</jndi-name></resource-ref></jrun-web-app>");
        write(new File(app, "jms.jsp"), PAGE);
        String answer = null;
        try {
            // Makes up to 60 attempts. Each IOException, for example while the application is not
            // yet deployed, waits one second, so deployment gets about a minute. The loop stops at
            // the first successful read.
            for (int i = 0; i < 60 && answer == null; i++) {
                try {
                    answer = new String(new URL("http://127.0.0.1:8100/jmspage/jms.jsp").openStream()
                                        .readAllBytes(), "ISO-8859-1");
                } catch (IOException notYetDeployed) {
                    Thread.sleep(1000);
                }
            }
        } finally {
            // Runs even when the fetch or the wait throws, so the application does not stay
            // deployed for later runs.
            delete(app);
        }
        // trim drops any whitespace around the printed text before the comparison.
        assertEquals("in progress selected, skipped, committed", answer.trim());
    }

    @Test
    public void aTransactedTopicConnectionIsMarkedAsTheContainers() throws Exception
    {
        TestServer.start();
        // Uses the server's own jndi.properties, read by NamingServiceTest.serverEnvironment.
        Context ctx = new InitialContext(NamingServiceTest.serverEnvironment());
        JRunConnectionFactoryWrapper factory = (JRunConnectionFactoryWrapper)ctx.lookup("jms/TopicConnectionFactory");
        // The test expects a connection created with true to come back as a
        // JRunXAConnectionWrapper that reports itself as MDB-originated.
        JRunXAConnectionWrapper connection = (JRunXAConnectionWrapper)factory.createTopicConnection(true);
        try {
            assertTrue(connection.isMDBOriginated());
        } finally {
            connection.close();
        }
    }
}
