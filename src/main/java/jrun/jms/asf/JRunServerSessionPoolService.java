/*
 * Provides server session pools for JMS connections as an MBean service. start only checks that
 * the JMS naming context can be looked up, and it logs a failure instead of throwing, so startup
 * continues even when the lookup fails. Each getServerSessionPool overload builds a
 * ServerSessionPoolImpl owned by this service. They differ only in how the message listener is
 * supplied: by class name, by ASF manager or as a listener instance. Each gives the pool the
 * service logger and initialises it before handing it out. The methods synchronise on the service,
 * so pools are created one at a time.
 */
package jrun.jms.asf;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.jms.wrapper.enterprise.ConnectionWrapper;
import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;

public class JRunServerSessionPoolService extends ServerSessionPoolService
    implements JRunServerSessionPoolServiceMBean
{
    public void start() throws Exception
    {
        //validate JMS resource used by MDB.
        Context ctx = null;
        try
        {
            // The looked-up context is not kept; the call only shows whether the jrun:jms name
            // resolves.
            ctx = (Context)JndiSecurityHelper.getInitialContext(null).lookup("jrun:jms");
        }
        catch (NamingException ne)
        {
            // The root cause is logged when there is one, so the message names the underlying
            // failure rather than the naming wrapper.
            Throwable cause = ne.getRootCause() != null ? ne.getRootCause() : ne;
            getLogger().logError(RB.getString(this, "jms.asf.NamingException", cause.getMessage()));
        }
    }

    public void destroy() throws Exception
    {
    }
    
    public synchronized ServerSessionPool getServerSessionPool(
        Connection connection,
        String mlClassname,
        boolean transacted, 
        int acknowlege) throws JMSException
    {
        ServerSessionPoolImpl _SSP = null;
        
        _SSP = new ServerSessionPoolImpl(this, connection, mlClassname, transacted, acknowlege);
        _SSP.setLogger(getLogger());
        
        _SSP.initServerSessionPool();
        
        return _SSP;
    }
    
    public synchronized ServerSessionPool getServerSessionPool(
        Connection connection,
        ASFService manager, 
        boolean transacted, 
        int acknowlege) throws JMSException
    {
        ServerSessionPoolImpl currSSP = null;
        currSSP = new ServerSessionPoolImpl(this, connection, manager, transacted, acknowlege);
        currSSP.setLogger(getLogger());
        
        currSSP.initServerSessionPool();
        
        return currSSP;
    }

    public synchronized ServerSessionPool getServerSessionPool(
        Connection connection,
        boolean transacted, 
        int acknowlege, 
        MessageListener ml) throws JMSException
    {
        ServerSessionPoolImpl currSSP = null;
        currSSP = new ServerSessionPoolImpl(this, connection, transacted, acknowlege, ml);
        currSSP.setLogger(getLogger());
        currSSP.initServerSessionPool();
        
        return currSSP;

    }
    
    /*
     * It's used to create SSPool for JMS provider side MDB.
     */
    public synchronized ServerSessionPool getMDBServerSessionPool(
        ConnectionWrapper connection,
        ASFService manager, 
        boolean transacted, 
        int acknowlege) throws JMSException
    {
        MDBServerSessionPoolImpl currSSP = null;
        // Pool bounds are fixed here at a maximum of 10 and a minimum of 5. No logger or init call
        // follows, because the MDB pool's constructor installs its own default logger and
        // initialises itself.
        currSSP = new MDBServerSessionPoolImpl(connection, manager, transacted, acknowlege, 10, 5);
        
        return currSSP;
    }
}
