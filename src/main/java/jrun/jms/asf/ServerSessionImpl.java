/*
 * Represents one pooled server session that runs a JMS session's delivered messages and then
 * either goes back to its pool or is dropped from it. start passes the session to the pool's
 * runSession. run then executes it inside a JTA transaction when an XA session is present, or
 * directly otherwise. It ends with returnServerSession if the state is Ready, or
 * destroyServerSession for any other state. The state string starts as Created and becomes Ready
 * or Aborted during a run, and cleanSession releases the container listener and closes the
 * sessions.
 */
package jrun.jms.asf;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import jrun.jms.core.client.JmsSession;
import jrun.jms.wrapper.enterprise.AbstractSessionWrapper;
import jrun.jms.wrapper.enterprise.SessionWrapper;

import solberel.util.RB;
import solberel.util.Trace;

public class ServerSessionImpl implements ServerSession, Runnable, ServerSessionStates
{
    protected Session    m_Session;
    protected XASession  m_XASession;
    protected ServerSessionPoolImpl m_SSPool;
    protected String     m_state;

    ServerSessionImpl(Session jmsSession, XASession xaSession, ServerSessionPoolImpl ssp) throws JMSException
    {
        m_SSPool = ssp;
        m_Session = jmsSession;
        m_XASession = xaSession;
        
        m_state = "Created";
    }
    
    public javax.jms.Session getSession() throws JMSException
    {
        if(m_Session != null)
            return ((SessionWrapper)m_Session).getDelegate();
        else
            throw new javax.jms.IllegalStateException(RB.getString(this, "jrun.asf.InvalidSession"));
    }

    public void start() throws JMSException
    {
        if(m_SSPool != null)
            m_SSPool.runSession(this);
    }

    public void run()
    {
        if(m_XASession != null)
            runXASession();
        else
            runNonXASession();
        
        // Only Ready sessions are reused. A session is destroyed if it is Aborted, or if it is
        // still Created because the XA transaction was neither active nor marked for rollback.
        if(m_state == "Ready")
            m_SSPool.returnServerSession(this);
        else
            m_SSPool.destroyServerSession(this);
    }
    
    void setState(String currState)
    {
        this.m_state = currState;
    }
    
    String getState()
    {
        return this.m_state;
    }
    
    private void runXASession()
    {
        if(Trace.jmscc)
            Trace.trace("Thread = " + Thread.currentThread().hashCode() + "entering runXASession");
        TransactionManager tm = null;
        Transaction currTransaction = null;
        XAResource xaResource = null;
        try
        {
            // If begin or getTransaction fails, currTransaction is still null, so setRollbackOnly
            // in the catch throws and the inner handler marks the session Aborted.
            tm = m_SSPool.m_trManager;
            tm.begin();
            currTransaction = tm.getTransaction();
            xaResource = m_XASession.getXAResource();
            currTransaction.enlistResource(xaResource);
            // The XA resource is enlisted before the session runs, so the work done by its
            // listener joins this transaction.
            m_Session.run();
        }
        catch(Exception ex)
        {
            try
            {
                // A listener failure is not rethrown; it only marks the transaction for rollback,
                // which the finally block then carries out.
                currTransaction.setRollbackOnly();
            }
            catch(Exception cex)
            {
                if(Trace.jmscc)
                {
                    Trace.trace("Thread = " + Thread.currentThread().hashCode() + "ServerSession aborted:");
                    cex.printStackTrace();
                }
                m_state = "Aborted";
            }
        }
        finally 
        {
            try
            {
                // Example: a normal run leaves the status ACTIVE, so the transaction is committed
                // and the state becomes Ready. After setRollbackOnly the status is
                // MARKED_ROLLBACK, so the transaction is rolled back and the state becomes
                // Aborted.
                if(tm.getStatus() == javax.transaction.Status.STATUS_MARKED_ROLLBACK)
                {
                    tm.rollback();
                    m_state = "Aborted";
                }
                else if(tm.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
                {
                    tm.commit();
                    m_state = "Ready";
                }
            }
            catch(Exception fex)
            {
                if(Trace.jmscc)
                {
                    Trace.trace("Thread = " + Thread.currentThread().hashCode() + "ServerSession aborted:");
                    fex.printStackTrace();
                }
                m_state = "Aborted";
            }
            if(Trace.jmscc)
                Trace.trace("Thread = " + Thread.currentThread().hashCode() + "leaving runXASession");

        }
    }

    private void runNonXASession()
    {
        boolean _commit = false;
        boolean _runOk = false;
        try
        {
            m_Session.run();
            _runOk = true;
            // Ready is set only after run returns, so any exception leaves the state Aborted and
            // skips the commit below.
            m_state = "Ready";
        }
        catch(Exception ex)
        {
            m_state = "Aborted";
        }
        finally
        {
            try
            {
                //commit through the wrapper when it does not wrap a JmsSession
                if(m_Session instanceof SessionWrapper && !(((SessionWrapper)m_Session).getDelegate() instanceof JmsSession))
                    _commit = true;
                // The commit runs in finally only when run succeeded; a commit
                // failure aborts the session.
                if(_commit && _runOk)
                {
                    ((AbstractSessionWrapper)m_Session).autoCommit();
                }
                
            }
            catch(JMSException jmse)
            {
                m_state = "Aborted";
                if(Trace.jmscc)
                {  
                    Trace.trace("ServerSessionImpl: " + Thread.currentThread().hashCode() + " - fail to commit MDB message due to exception on JMS provider side");
                    jmse.printStackTrace();
                }
            }
        }
    }
    
    /*
     * Clean Server Session: frees the container message listener and closes the session.
     */
    public void cleanSession() throws JMSException
    {
        this.cleanSession(false);
    }
    
    public void cleanSession(boolean force) throws JMSException
    {
        if(m_Session != null)
        {
            // The listener is read here, before the session is closed and the reference cleared
            // below, while it can still be fetched.
            MessageListener _ml = m_Session.getMessageListener();
            // listener is provided by the container
            if(m_SSPool.m_mlSettingsType == 4)
                m_SSPool.m_asfManager.freeMessageListener(_ml);
        }

        // With force, only the provider session behind the wrapper is closed, not the wrapper
        // itself. Either way the reference is cleared afterwards, and getSession then throws
        // IllegalStateException.
        if(m_Session instanceof SessionWrapper && force)
        {
            //close the JMS provider's session behind the wrapper
    	    ((SessionWrapper)m_Session).getDelegate().close();
    	    m_Session = null;
        }
        else
        {
    	    m_Session.close();
    	    m_Session = null;
        }
        
        if(m_XASession != null)
            m_XASession.close();
        m_XASession = null;
    }
}
