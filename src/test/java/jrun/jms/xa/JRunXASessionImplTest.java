package jrun.jms.xa;

import java.util.Hashtable;

import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.transaction.TransactionManager;

import jrun.jms.core.client.JmsQueue;
import jrun.jms.core.client.JmsQueueConnectionFactory;
import jrun.jms.core.messagemgr.MessageMgr;

import solberel.tyrex.tm.impl.TransactionDomainImpl;
import tyrex.tm.impl.DomainConfig;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * An XA session of the provider takes part in a transaction of the transaction service: what
 * it sends is delivered when the transaction commits, and dropped when it rolls back.
 */
public class JRunXASessionImplTest
{
    @After
    public void tearDown()
    {
        MessageMgr.instance().reset();
    }

    @Test
    public void sendsWithTheTransaction() throws Exception
    {
        MessageMgr.instance().start(null);
        JmsQueue queue = new JmsQueue("queue");
        MessageMgr.instance().addDestination(queue, true);
        DomainConfig config = new DomainConfig();
        config.setName("jms-test");
        TransactionManager manager = new TransactionDomainImpl(config).getTransactionManager();

        QueueConnection connection = new JmsQueueConnectionFactory(
            "jrun.jms.core.client.intravm.IntravmJmsServerStub", new Hashtable()).createQueueConnection();
        connection.start();
        XAQueueSession xaSession = new JRunXAConnectionImpl(connection).createXAQueueSession();
        QueueSession session = xaSession.getQueueSession();
        QueueSender sender = session.createSender(queue);
        QueueReceiver receiver = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);

        manager.begin();
        manager.getTransaction().enlistResource(xaSession.getXAResource());
        sender.send(session.createTextMessage("committed"));
        try {
            xaSession.commit();
            fail("a local commit inside the transaction");
        } catch (TransactionInProgressException e) {
            // expected
        }
        assertNull(receiver.receiveNoWait());
        manager.commit();
        assertEquals("committed", ((TextMessage)receiver.receiveNoWait()).getText());

        manager.begin();
        manager.getTransaction().enlistResource(xaSession.getXAResource());
        sender.send(session.createTextMessage("rolled back"));
        manager.rollback();
        assertNull(receiver.receiveNoWait());
        connection.close();
    }
}
