/*
 * Deploys one TXDomainService for the whole class by registering it with a new MBean server, then
 * initialising and starting it, and reaches it through its UserTransaction and TransactionManager.
 * Resource records, in order, every XA call it gets, so each test compares that record with the
 * expected sequence. With a single enlisted resource the expected commit is start, end, commit,
 * with no prepare. The tests also cover rollback, a timed-out transaction that can no longer
 * commit, and suspend and resume.
 */
package jrun.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transaction domain as the server deploys it: its UserTransaction and TransactionManager
 * drive an enlisted XA resource.
 */
public class TXDomainServiceTest {

    /**
     * Shared by all tests, so each must leave no transaction on the thread and restore any timeout
     * it changes.
     */
    private static TXDomainService domain;

    /** An XA resource that writes down what it is told. */
    static class Resource implements XAResource {
        /**
         * Each call appends its name and a space; tests clear the record with setLength(0) before
         * reusing a resource.
         */
        StringBuffer calls = new StringBuffer();
        public void start(Xid xid, int flags) { calls.append("start "); }
        public void end(Xid xid, int flags) { calls.append("end "); }
        public int prepare(Xid xid) { calls.append("prepare "); return XA_OK; }
        public void commit(Xid xid, boolean onePhase) { calls.append("commit "); }
        public void rollback(Xid xid) { calls.append("rollback "); }
        public void forget(Xid xid) { }
        public Xid[] recover(int flag) { return new Xid[0]; }
        /**
         * Reports the same resource manager only for the very same instance.
         */
        public boolean isSameRM(XAResource other) { return other == this; }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int seconds) { return true; }
    }

    @BeforeClass
    public static void startDomain() throws Exception {
        domain = new TXDomainService();
        // Registration comes before the 60 s timeout is set and before init and start, the order
        // this setup keeps.
        MBeanServerFactory.newMBeanServer().registerMBean(domain, new ObjectName(":service=TestDomain"));
        domain.setTimeout(60);
        domain.init();
        domain.start();
    }

    @Test
    public void commitAndRollback() throws Exception {
        UserTransaction ut = domain.getUserTransaction();
        TransactionManager tm = domain.getTransactionManager();
        Resource resource = new Resource();

        ut.begin();
        tm.getTransaction().enlistResource(resource);
        // Once the resource is enlisted the transaction is active; after commit the thread has no
        // transaction left.
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
        assertEquals("start end commit ", resource.calls.toString());
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());

        resource.calls.setLength(0);
        ut.begin();
        tm.getTransaction().enlistResource(resource);
        ut.rollback();
        assertEquals("start end rollback ", resource.calls.toString());
    }

    @Test
    public void timeoutRollsBack() throws Exception {
        UserTransaction ut = domain.getUserTransaction();
        Resource resource = new Resource();
        // The 1 s timeout covers transactions begun after it; the 2.5 s sleep passes it, so commit
        // throws RollbackException and the resource sees a rollback. The finally block sets it
        // back to 0 for the other tests.
        ut.setTransactionTimeout(1);
        try {
            ut.begin();
            domain.getTransactionManager().getTransaction().enlistResource(resource);
            Thread.sleep(2500);
            try {
                ut.commit();
                fail("committed after the timeout");
            } catch (RollbackException expected) {
            }
            assertEquals("start end rollback ", resource.calls.toString());
        } finally {
            ut.setTransactionTimeout(0);
        }
    }

    @Test
    public void suspendAndResume() throws Exception {
        TransactionManager tm = domain.getTransactionManager();
        JRunUserTransaction ut = (JRunUserTransaction) domain.getUserTransaction();
        tm.begin();
        // The Xid is read through the UserTransaction, which shows the transaction attached to the
        // thread.
        Xid xid = ut.getXid();
        Transaction tx = tm.suspend();
        // After suspend, neither the manager nor the user transaction sees a transaction on the
        // thread.
        assertNull(tm.getTransaction());
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        tm.resume(tx);
        assertSame(tx, tm.getTransaction());
        // Resume attaches the same transaction again, and the user transaction reports the same
        // Xid.
        assertEquals(xid, ut.getXid());
        tm.commit();
        // The suspended and resumed Transaction object still reports the outcome after it is
        // committed.
        assertEquals(Status.STATUS_COMMITTED, tx.getStatus());
    }
}
