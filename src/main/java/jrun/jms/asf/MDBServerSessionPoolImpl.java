/*
 * Builds server session pools for message-driven beans on a wrapped JMS connection. The
 * constructor records the pool bounds and initialises the pool, and initialisation first decides
 * whether XA is used by asking the wrapper whether it is transacted. createServerSession then
 * opens either an XA session or a plain session of the topic or queue kind, using the transacted
 * flag and acknowledge mode. It attaches the pool's message listener and wraps the result in an
 * MDBServerSessionImpl.
 */
package jrun.jms.asf;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

import jrun.jms.wrapper.enterprise.ConnectionWrapper;

import solberel.logger.LoggerService;
import solberel.util.RB;

public class MDBServerSessionPoolImpl extends ServerSessionPoolImpl
{
	/**
	 * True when the connection wrapper reports that it is transacted; it selects the XA branch in
	 * createServerSession and is the value transactionRequired reports.
	 */
	boolean      m_xaSupport;
	int   max_mdbPoolSize;
	int   min_mdbPoolSize;
	
	final int max_messageNumber = 1;
	  
	public MDBServerSessionPoolImpl(ConnectionWrapper connection,
                        			ASFService manager,
            				        boolean transacted,
            				        int acknowlege,
            				        int maxPSize,
            				        int minPSize) throws JMSException
    {
	    // The first argument is null here, whereas JRunServerSessionPoolService passes itself for
	    // its other pools, and a default logger is installed rather than one passed in by the
	    // caller.
	    super(null, connection, manager, transacted, acknowlege);
	    this.setLogger(LoggerService.createDefaultLogger());
	    
	    set_minSSPoolSize(minPSize);
		set_maxSSPoolSize(maxPSize);

		initServerSessionPool();
	}
	
	public boolean transactionRequired()
	{
	    return this.m_xaSupport;
	}
	
	public void set_minSSPoolSize(int psize)
	{
		this.min_mdbPoolSize = psize;
	}
	
	public void set_maxSSPoolSize(int psize)
	{
		this.max_mdbPoolSize = psize;
	}
	
	public int get_minSSPoolSize()
	{
		return this.min_mdbPoolSize;
	}
	
	public int get_maxSSPoolSize()
	{
		return this.max_mdbPoolSize;
	}
	
	protected void initServerSessionPool() throws JMSException
	{
        // The flag is set before the superclass initialisation, so any session created during that
        // call already takes the right branch. A connection that is not a wrapper, or is not
        // transacted, leaves the flag false.
        if(m_connection instanceof ConnectionWrapper && ((ConnectionWrapper)m_connection).isTransacted())
            m_xaSupport = true;

        super.initServerSessionPool();
	}
	
	protected ServerSessionImpl createServerSession() throws JMSException
	{
		ServerSessionImpl ssess = null;
        Session currSession = null;
        XASession currXASession = null;
        MessageListener currML = null;
		
        Connection _delegate = null;
		if(m_connection != null)
		{
	        // The kind of connection is tested on the provider delegate, but sessions are created
	        // through the wrapper, and getSession later unwraps the session it returns.
	        _delegate = ((ConnectionWrapper)m_connection).getDelegate();
		    if(m_xaSupport)
            {
                if(_delegate instanceof javax.jms.TopicConnection)
                {
                   currXASession = ((XATopicConnection)m_connection).createXATopicSession();
                   // In the XA branch the same object serves both as the XA session used for
                   // transaction enlistment and as the session that runs messages.
                   currSession = (XATopicSession)currXASession;
                }
                else if(_delegate instanceof javax.jms.QueueConnection)
                {
                   currXASession = ((XAQueueConnection)m_connection).createXAQueueSession();
                   currSession = (QueueSession)currXASession;
                }
            }
            else
            {
                if(_delegate instanceof javax.jms.TopicConnection)
                {
                    currSession = ((TopicConnection)m_connection).createTopicSession(m_transacted, m_acknowlegeMode);
                }              
                else if(_delegate instanceof javax.jms.QueueConnection)
                {    
                    currSession = ((QueueConnection)m_connection).createQueueSession(m_transacted, m_acknowlegeMode);
                }
                else
                {
                    throw new JMSException(RB.getString(this, "jms.asf.UnknownConnectionType"));
                }
            }
            
            currML = this.getMessageListener();
            
            currSession.setMessageListener(currML);
            ssess = new MDBServerSessionImpl(currSession, currXASession, this);
            // listener is provided by the container
            if(m_mlSettingsType == 4)
                m_asfManager.linkMessageListener(currML, ssess);
            
            return ssess;
		}
		else
			throw new javax.jms.IllegalStateException(RB.getString(this, "jms.asf.NullSSP"));	
	}
	
}
