/*
 * Server session used by the MDB pool. getSession unwraps the stored SessionWrapper and returns
 * the provider's own session; once cleanSession has cleared the session, it throws
 * IllegalStateException instead.
 */
package jrun.jms.asf;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.XASession;

import jrun.jms.wrapper.enterprise.SessionWrapper;

import solberel.util.RB;

public class MDBServerSessionImpl extends ServerSessionImpl implements ServerSession
{
    MDBServerSessionImpl(Session jmsSession, XASession xaSession, ServerSessionPoolImpl ssp) throws JMSException
    { 
        super(jmsSession, xaSession, ssp);
    }
    
    public javax.jms.Session getSession() throws JMSException
    {
        if(m_Session != null)
            return ((SessionWrapper)m_Session).getDelegate();
        else
            throw new javax.jms.IllegalStateException(RB.getString(this, "jrun.asf.InvalidSession"));
    }

}
