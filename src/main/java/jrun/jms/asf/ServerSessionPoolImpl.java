/*
 * Supplies JMS server sessions from a pool whose minimum and maximum sizes are read from the
 * factory given to the constructor. Each constructor fixes how a listener is obtained for new
 * sessions: a shared instance, a new instance of a named class, or one from an ASFService manager.
 * createServerSession opens a session on the connection, attaches that listener and wraps it in a
 * ServerSessionImpl that points back to this pool. initServerSessionPool must run before
 * getServerSession, returnServerSession, destroyServerSession or stopPool, since all of them use
 * the inner Pool it creates.
 */
package jrun.jms.asf;

import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.naming.Context;
import javax.transaction.TransactionManager;

import solberel.logger.Logger;

/**
 * ServerSessionPool implementation
 */
public class ServerSessionPoolImpl implements ServerSessionPool
{
    /**
     * Used by getServerSession and by the inner pool without a null check, so setLogger has to be
     * called before sessions are requested, returned or destroyed.
     */
    protected Logger                m_logger;

    /** Server session pool factory */
    protected ServerSessionPoolFactory  m_sspf;
    
    /** Connection this pool is connected to */
    protected Connection                m_connection;
    
    /** Name of MessageListener class */
    protected String                    m_MessageListenerClassName;
    
    /** MessageListener */
    protected MessageListener           m_MessageListener;
    
    /** MessageListener manager */
    protected ASFService              m_asfManager;
    
    /** MessageListener settings for the session, for processing messages
        (1 = instance, 3 = class name, 4 = manager) */
    protected int                        m_mlSettingsType;
    
    /*  Is the Session that is created for the asynchronous pool transacted */
    boolean m_transacted;
    
    /*  Acknowledgment mode for the the asynchronous session */
    int m_acknowlegeMode;

    /*  Naming context */
    Context m_ctx = null;
    
    /* Transaction manager */
    TransactionManager m_trManager = null;
    
    /** Pool implementation **/
    private Pool m_SSessPool;

    public void setLogger(Logger _lg) {
        m_logger = _lg;
    }
    
     /**********************************************************************
       Get min value for the size of the pool
       @return min size of pool
    ***********************************************************************/
    public int get_minSSPoolSize(){
        return m_sspf.get_minPoolSize();
    }
    
    /**********************************************************************
       Get max value for the size of the pool
       @return max size of pool
    ***********************************************************************/
    public int get_maxSSPoolSize(){
        return m_sspf.get_maxPoolSize();
    }
        
    /**********************************************************************
        Constructor

        @param connection Connection this session pool is connected to
        @param mlClassname ClassName of MessageListener used by server sessions fetched from the pool
        @exception JMSException 
    ***********************************************************************/
    public ServerSessionPoolImpl(ServerSessionPoolFactory sspf, Connection connection, String mlClassname, boolean transacted, int acknowlege) throws JMSException
    {
        m_sspf=sspf;
        m_connection=connection;
        m_MessageListenerClassName=mlClassname;
        // Type 3 makes getMessageListener load and instantiate the named class once for every
        // session created, so each server session gets its own listener object.
        m_mlSettingsType=3;
        m_transacted = transacted; 
        m_acknowlegeMode = acknowlege;
    }

    /**********************************************************************
        Constructor

        @param manager MessageListener manager
        @param connection Connection this session pool is connected to
        @exception JMSException 
    ***********************************************************************/
    public ServerSessionPoolImpl(ServerSessionPoolFactory sspf, Connection connection, ASFService manager, boolean transacted, int acknowlege) throws JMSException
    {
        m_sspf=sspf;
        m_connection=connection;
        m_transacted = transacted; 
        m_acknowlegeMode = acknowlege;
        // Type 4 takes the listener from the manager, and createServerSession then links that
        // listener to the new server session through the same manager.
        m_mlSettingsType=4;
        m_asfManager=manager;
    }

    /**********************************************************************
        Constructor

        @param connection Connection this session pool is connected to
        @param ml Instance of MessageListener
        @exception JMSException 
    ***********************************************************************/
    public ServerSessionPoolImpl(ServerSessionPoolFactory sspf, Connection connection, boolean transacted, int acknowlege, MessageListener ml) throws JMSException
    {
        m_sspf = sspf;
        m_connection = connection;
        m_transacted = transacted; 
        m_acknowlegeMode = acknowlege;
        m_MessageListener = ml;
        // Type 1 shares this single listener instance among every session the pool creates.
        m_mlSettingsType = 1;
    }

    /*********************************************************************
        Initializes pool of active ServerSessions
    ***********************************************************************/
    protected void initServerSessionPool() throws JMSException
    {
        /*  Initialize naming context and look up the transaction manager */
        try {
            // A lookup failure is only printed; m_trManager then stays null and pool setup
            // continues.
            m_ctx = jrun.naming.JndiSecurityHelper.getInitialContext(null);
            m_trManager = (TransactionManager) m_ctx.lookup("TransactionManager");
        }  catch(javax.naming.NamingException ne) {
            ne.printStackTrace();
        }
        // The Pool constructor sizes its list from the factory minimum, and initPool creates the
        // first sessions right away, so connection errors surface here as JMSException.
        m_SSessPool = new Pool();
        if (m_SSessPool != null)
            m_SSessPool.initPool();        
    }
    
    /**********************************************************************
        Gets next available server session from the pool
        @return ServerSession
    ***********************************************************************/
    public ServerSession getServerSession() throws JMSException
    {
        m_logger.logDebug(solberel.util.RB.getString(this, "jms.asf.PocessingRequest"));
        // May block in rounds of 100 ms until a session is free or can be created, and returns
        // null once stopPool has started.
        return m_SSessPool.getActive();
    }


    /***********************************************************************
        Used by ServerSessionImpl to destroy itself
        @param _ss Session which should be closed
    ***********************************************************************/
    public void destroyServerSession(ServerSessionImpl _ss)
    {
        // Lowers the pool's session count, so a later getActive may create a replacement up to the
        // maximum size.
        m_SSessPool.removeBusyReady(_ss);
        return;
    }
    
    /***********************************************************************
        Used by ServerSessionImpl to return to the active pool
        @param _ss Session which should be returned back to the active pool
    ***********************************************************************/
    public void returnServerSession(ServerSessionImpl _ss)
    {
        // Resets the session to state Created, appends it to the idle list and wakes one waiting
        // getActive call.
        m_SSessPool.returnReady(_ss);
        return;
    }
    
    /**
     * Stops the pool.
     */
    public void stopPool()
    {
        // Sets the stopping state first, so blocked getActive loops exit and sessions returned
        // later are not re-added, then cleans up the idle sessions.
        m_SSessPool.cleanUpPool();
    }

    /**********************************************************************
        Creates server session.

        @return created ServerSession
        @exception JMSException error while creating a session
    ***********************************************************************/
    protected ServerSessionImpl createServerSession() throws JMSException
    {
        ServerSessionImpl ssess = null;
        Session currSession = null;
        XASession currXASession = null;
        MessageListener currML = null;

        if (m_connection != null) {
            // The XA checks come before the plain ones because the XA connection types extend the
            // plain topic and queue connections; if reversed, XA connections would get plain
            // sessions. XA sessions ignore m_transacted and m_acknowlegeMode.
            if (m_connection instanceof XATopicConnection) {
                currXASession = ((XATopicConnection) m_connection).createXATopicSession();
                currSession = ((XATopicSession) currXASession).getTopicSession();
            } else if (m_connection instanceof TopicConnection) {
                currSession = ((TopicConnection) m_connection).createTopicSession(m_transacted, m_acknowlegeMode);
            } else if (m_connection instanceof XAQueueConnection) {
                currXASession = ((XAQueueConnection) m_connection).createXAQueueSession();
                currSession = ((XAQueueSession) currXASession).getQueueSession();
            } else if (m_connection instanceof QueueConnection) {
                currSession = ((QueueConnection) m_connection).createQueueSession(m_transacted, m_acknowlegeMode);
            } else
                throw new JMSException(solberel.util.RB.getString(this, "jms.asf.UnknownConnectionType"));
            
            /* For all the object types we obtain Session -> we have to register someone as a consumer */
            // For this we need MessageListener
            currML = getMessageListener();
            // Every branch above leaves a plain Session in currSession, so the listener is set the
            // same way whether or not an XA session wraps it.
            currSession.setMessageListener(currML);
            
            // The back reference lets the server session call returnServerSession or
            // destroyServerSession on this pool.
            ssess = new ServerSessionImpl(currSession, currXASession, this);
            
            // Link ss to the message listener
            if (m_mlSettingsType==4)
                m_asfManager.linkMessageListener(currML, ssess);
        } else {
            // IllegalStateException is a JMSException subclass, so callers see the same exception
            // type as for an unknown connection type.
            throw new javax.jms.IllegalStateException(solberel.util.RB.getString(this, "jms.asf.NullConnection"));
        }

        return ssess;
    }

    /**********************************************************************
        Gets MessageListener instance used by recently created ServerSession
        
        @return Message listener
    ***********************************************************************/
    protected MessageListener getMessageListener() throws JMSException
    {
        MessageListener ml = null;
        // Any type other than 1, 3 or 4 falls through and returns null; the constructors only set
        // those three values.
        switch(m_mlSettingsType){
             case 3: // class name
                 ml = null;
                 Class ml_class=null;
                 try{
                     ml_class=Class.forName(m_MessageListenerClassName);
                     if (ml_class!=null) {
                         ml=(MessageListener)ml_class.newInstance();
                     }
                 }
                 catch(Exception ex){
                     // Any failure is wrapped here, including a missing class, a class lacking an
                     // accessible no-argument constructor, or a class that is not a
                     // MessageListener and so fails the cast.
                     throw new JMSException(solberel.util.RB.getString(this, "jms.asf.CreateMessageListenerFailed", ex.getLocalizedMessage()));
                 }
             
                 break;
             case 1: // instance
                 ml=m_MessageListener;
                 break;
             case 4: // manager
                 ml=m_asfManager.getMessageListener();
                 break;
         }
         return ml;
    }

    /**********************************************************************
        Starts processing a message by new ServerSession

        @param _ss Server session to start
    ***********************************************************************/
    protected void runSession(ServerSessionImpl _ss) throws JMSException
    {
        // The state is set before the thread starts, so the session's run sees Ready from its
        // first step.
        _ss.setState("Ready");    
        // Each call starts a new thread for the session; threads are not pooled.
        Thread _ssThread = new Thread(_ss);
        _ssThread.start();
    }

    /******************************************************************
     * Internal Pool implementation for pooling ServerSessionImpl objects.
     ******************************************************************/
    private class Pool
    {
        /**
         * initPool compares these values numerically, so their order matters.
         */
        static final int CREATED      = 0;
        static final int INITIALIZED  = 1;
        static final int RUNNIG       = 2;
        static final int DEINITIALIZING = 3;
        /**
         * Milliseconds per wait round in getActive, so 100 means a tenth of a second.
         */
        static final int WAIT_TIME = 100; // 1 sec = 1000

        private ArrayList m_active;
        private ArrayList m_ready;
        /**
         * Counts every session created and not yet removed, including those handed out; getActive
         * compares it with the maximum size before creating more.
         */
        private int m_total;
        private int m_status = -1;

        /**
         *Constructor.
         */
        Pool()
        throws JMSException
        {
            // The argument only sets the initial capacity; the list starts empty.
            m_active = new ArrayList(get_minSSPoolSize());
            m_ready = new ArrayList(0);
            m_status = CREATED;
        }
    
        void initPool() throws JMSException {
            
            // Construct the pool of server sessions in active array
            if (m_status < INITIALIZED) {
                m_total = 0;
                
                int initialSize = -1;
                initialSize = get_minSSPoolSize();
                synchronized (m_active) {
                    ServerSession ss = null;
                    // The loop uses less-or-equal, so it creates one more than the minimum: with a
                    // minimum of 2 it runs at sizes 0, 1 and 2 and leaves 3 sessions; with 0 it
                    // still creates one.
                    while(m_active.size() <= initialSize) {
                        ss = null;
                        ss = createServerSession();
                        m_active.add((ServerSessionImpl)ss);
                        m_total++;
                    }
                }
                m_status = INITIALIZED;
            } 
        }


        void cleanUpPool() {
            // Status is set before the notifyAll calls, so woken getActive loops see
            // DEINITIALIZING and leave with null.
            m_status = DEINITIALIZING;
            synchronized (m_active) {
                m_active.notifyAll();
            }
            
            synchronized (m_ready) {
                m_ready.notifyAll();
            }
            
            freePool();
        }
    
        ServerSessionImpl getActive() throws JMSException {
            ServerSessionImpl ss = null;
            
            // Quick exit without taking the lock; the loop condition below repeats the check for
            // calls already waiting.
            if (m_status == DEINITIALIZING) return ss;
            
            if (solberel.util.Trace.jmscc) {
                solberel.util.Trace.trace("ServerSessionPoolImpl.getActive(), m_active size is: " +  m_active.size());
                solberel.util.Trace.trace("getActive() waiting on synchronized m_active");
            }

            int wait_attempts = 0;
            
            synchronized(m_active) {
                boolean found = false;
                
                // Each round first reuses an idle session, then creates one while under the
                // maximum, and otherwise waits.
                while (!found && m_status != DEINITIALIZING) {
                    if (m_active.size() > 0) {
                        ss = (ServerSessionImpl)m_active.remove(0);
                        // Only sessions in state Created are handed out; a session in any other
                        // state taken off the list is not put back and m_total is left unchanged.
                        if (ss != null && ss.getState().equals("Created")) {
                            ss.setState("Polled");
                            found = true;
                        }
                        else if (solberel.util.Trace.jmscc) {
                             solberel.util.Trace.trace("ServerSessionPoolImpl.getActive(), got ession in a wrong state");
                        }
                    }
                    // Example: with a maximum of 5, m_total of 5 and an empty list, nothing is
                    // created and the call waits. Creation runs while holding the m_active
                    // monitor, so returnReady and other getActive calls block meanwhile.
                    if (!found && m_total < get_maxSSPoolSize()) {
                        ss = createServerSession();
                        ss.setState("Polled");
                        m_total++;
                        found = true;
                    }
                    if (!found) {
                        if (solberel.util.Trace.jmscc) 
                            solberel.util.Trace.trace("ServerSessionPoolImpl.getActive() waiting for the session: wait_attempts = " + wait_attempts);
                        try {
                            wait_attempts++;
                            // wait releases the monitor for up to 100 ms, after which the loop
                            // rechecks. Interrupts are ignored, and wait_attempts is only traced,
                            // so the wait has no limit other than stopPool.
                            m_active.wait(WAIT_TIME);  // gets unlocked
                        } catch (InterruptedException _ie) {}
                    }
                }
                // Passes a wakeup on to one more waiter, so it can recheck the list.
                m_active.notify();
            }
            
            return ss;
        }
    
        void removeBusyReady(ServerSessionImpl ssToRemove) {
            
            if (ssToRemove == null || m_status == DEINITIALIZING || m_status == DEINITIALIZING)
                return;
            
            try {
                // The count drops before cleanup, so the slot is freed even if cleanSession
                // throws; such exceptions are ignored.
                m_total--;
                ssToRemove.cleanSession(true);
                if (m_logger.isDebugEnabled()) {
                    m_logger.logDebug(solberel.util.RB.getString(this, "jms.asf.CleaningUpServerSession"));
                }
            } catch(Exception _ex) {
            } finally {
                ssToRemove = null;
            }
        }
        
        void returnReady(ServerSessionImpl ssToReplace) {
            if (m_logger.isDebugEnabled()) {
                m_logger.logDebug(solberel.util.RB.getString(this, "jms.asf.EnteringReplaceReady"));
            }
            
            if (ssToReplace != null && m_status != DEINITIALIZING) {
                // Resetting to Created is what lets getActive accept this session again.
                ssToReplace.setState("Created");
                
                if (solberel.util.Trace.jmscc)
                    solberel.util.Trace.trace("ServerSessionPoolImpl.returnReady() waiting for m_active: in returnReady");
                
                synchronized(m_active) {
                    if (solberel.util.Trace.jmscc) 
                        solberel.util.Trace.trace("ServerSessionPoolImpl.returnReady(): Returning server session to the pool:"+ssToReplace.hashCode());

                    // Status is checked again inside the monitor because cleanUpPool may have
                    // started between the outer check and taking the lock.
                    if (m_status != DEINITIALIZING)
                        m_active.add(ssToReplace);
                    
                    // Wakes one getActive call blocked in its timed wait, so it need not wait out
                    // the full 100 ms.
                    m_active.notify();
                }
            } else if (ssToReplace == null)
                m_total--; 
        }
        
        /**
         * Cleans up all server sessions held by the pool.
         */
        void freePool() 
        {
            // Runs only after cleanUpPool has set DEINITIALIZING.
            if (m_status != DEINITIALIZING)
                return;
            
            if (m_ready != null) {
                while(m_ready.size() > 0) {
                    try {
                        ServerSessionImpl _ss = (ServerSessionImpl)m_ready.remove(0);
                        m_total--;
                        // Sessions in m_ready are cleaned with cleanSession(true), while those in
                        // m_active use the no-argument form.
                        _ss.cleanSession(true);
                        m_logger.logDebug(solberel.util.RB.getString(this, "jms.asf.CleaningUpServerSession"));
                    } catch(Exception _ex) {}
                }
                // m_ready is set to null, so later calls skip this block; m_active is only emptied
                // and stays usable for the null checks.
                m_ready = null;
            }

            if (m_active != null) {
                while(m_active.size() > 0) {
                    try {
                        ServerSessionImpl _ss = (ServerSessionImpl)m_active.remove(0);
                        // Each idle session cleaned here lowers m_total. Sessions handed out
                        // before stopPool stay counted, since returnReady no longer re-adds them
                        // during shutdown.
                        m_total--;
                        _ss.cleanSession();
                        if (m_logger.isDebugEnabled()) {
                            m_logger.logDebug(solberel.util.RB.getString(this, "jms.asf.CleaningUpServerSession"));
                        }
                    } catch(Exception _ex) {}
                }
            }
        }
    }
    
}
