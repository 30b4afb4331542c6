package jrun.jms.core.util;

import javax.naming.Context;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.JRun;

/**
 * Gives the JMS wrappers the transaction of the calling thread.
 */
public class JRunServiceHelper
{
    /**
     * Looked up lazily and kept once found. A failed lookup leaves it null, so the next call tries
     * again.
     */
    private static TransactionManager m_transactionManager = null;

    /**
     * Returns the transaction associated with the calling thread by the server's transaction
     * manager, or null when there is none, outside a server, or when no transaction manager is
     * bound.
     */
    public static Transaction getTransaction()
    {
        Transaction _tx = null;
        // Outside a server no JNDI lookup is attempted.
        if (JRun.getServerName() == null)
            return null;
        try {
            if (m_transactionManager == null) {
                Context _ctx = JndiSecurityHelper.getInitialContext(null);
                m_transactionManager = (TransactionManager)_ctx.lookup("TransactionManager");
            }
            _tx = m_transactionManager.getTransaction();
        } catch (Exception e) {
            _tx = null;
        }
        return _tx;
    }
}
