/*
 * Client-side entry to an RMI JMS server. The constructor reads the server name, JNDI settings,
 * port and ping interval from the environment table. getDelegate looks the server object up
 * through JNDI once and caches it, and each createConnection wraps the remote connection in an
 * RmiJmsConnectionStub. Those connection stubs keep a reference to this object: they read m_port
 * when creating sessions, and their pinger asks it for the ExceptionListener when it gives up, so
 * setExceptionListener also affects connections already made. m_props is filled by the constructor
 * and may be changed again on the first getDelegate call.
 */
package jrun.jms.core.client.rmi;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.naming.InitialContext;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsServerStubIfc;
import jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc;
import jrun.jms.core.server.rmi.RemoteJmsServerIfc;
import jrun.naming.NamingService;

import solberel.cluster.ClusterManager;
import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.NetUtil;
import solberel.util.RB;

/**
 * Stub that wraps the connection to the remote server. This stub
 * operates in the client's side.
 *
 */
public class RmiJmsServerStub implements JmsServerStubIfc {
    //////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param env Environment properties for the lookup method.
     */
    public RmiJmsServerStub(Hashtable env) {
        if (env != null) {

            if (env.containsKey(RmiJmsConstants.RMI_SERVER_NAME)) {
                serverName_ = (String)env.get(RmiJmsConstants.RMI_SERVER_NAME);
            }

    		// Replaces m_props with a new table built from the XML-style properties; this has to
    		// run before the ContextId copy below, which adds to whichever table m_props then
    		// holds.
    		if( env.containsKey("jndi-props") )
    		{
    			Hashtable xmlProps = (Hashtable)env.get("jndi-props");
    	        m_props = makeJndiEnvFromXmlProps( xmlProps );
    		} 

            // Allow port to be specified.
            if (env.containsKey(RmiJmsConstants.RMI_SERVER_PORT)) {
                String strVal = (String)env.get(RmiJmsConstants.RMI_SERVER_PORT);
                // Unlike the ping interval, a non-numeric port is not caught, so
                // NumberFormatException leaves the constructor; without this key m_port stays 0.
                m_port = Integer.parseInt(strVal);
            }

            // Propagate ContextId if necessary.
            if (env.containsKey("jrun.naming.security.ContextId")) {
                m_props.put("jrun.naming.security.ContextId",
                    env.get("jrun.naming.security.ContextId"));
            }

            // A bad value is only logged and the default of 10 seconds is kept; a value of 0 or
            // below turns off the pinger in every connection stub created afterwards.
            if (env.containsKey(RmiJmsConstants.RMI_CLIENT_PING_INTERVAL)) {
                try {
                    String strVal = (String)env.get(RmiJmsConstants.RMI_CLIENT_PING_INTERVAL);
                    pingInterval_ = Integer.parseInt(strVal);
                } catch (NumberFormatException e) {
                    getLogger().logError(RB.getString(this, "jms.core.client.rmi.NotValidInteger",
                        RmiJmsConstants.RMI_CLIENT_PING_INTERVAL));
                }
            }
        }
    }

    /**
     * Returns the cached server reference, looking it up on first use; the outer null check skips
     * locking once the reference exists, and the inner one stops a thread that waited on the lock
     * from repeating the lookup.
     */
    public RemoteJmsServerIfc getDelegate() throws JMSException {
        if (delegate_ == null) {
            // Synchronized to prevent multiple creation 
            synchronized (block_) {
                if (delegate_ == null) {
                    try {
                        // An unset system property counts as local naming.
                        String _local = System.getProperty("jrun.naming.local");
                        if (_local == null) 
                        	_local = "true";

                        // In a clustered server local naming can not be assumed; decide here
                        // whether remote naming has to be used.
                        if( JRun.getServerName() != null && ClusterManager.PROCESS_CLUSTERED && _local.equals("true") ) 
                        {
							// In that case, with a naming port of 2908: the provider URL
							// "hostB:2999" lacks ":2908" and is marked non-local; "localhost:2908"
							// passes both tests and keeps local naming, while "hostB:2908" is
							// marked non-local unless hostB resolves to the same address as
							// localhost.
							String _url = (String) m_props.get( "java.naming.provider.url" );
	                        if( _url != null)
	                        { 
	                            String _host = _url.substring( 0, _url.indexOf(":") );
								if( _url.indexOf(":" + NamingService.getServerPort() ) < 0 )
								{
									// The provider URL uses a different port than the local naming service.
									m_props.put( "jrun.naming.local", "false");
								}
								else
								{
									// Make sure the provider URL does not name an external host.
									_host= _url.substring( 0, _url.indexOf(":") );
									if( _host != null && !_host.equals("localhost") && !_host.equals("127.0.0.1") && 
											!NetUtil.resolveIP(_host).equals(NetUtil.resolveIP("localhost")) &&
											!_host.equals("[0:0:0:0:0:0:0:1]") && !_host.equals("[::1]") )
										m_props.put( "jrun.naming.local", "false");
		                        }
	                        }
                        }
 
                        InitialContext _ctx = new InitialContext(m_props);
                        // A failed lookup is wrapped in a JMSException and leaves delegate_ null,
                        // so the next call tries the lookup again.
                        delegate_ = (RemoteJmsServerIfc)_ctx.lookup(serverName_);

                        if (getLogger().isDebugEnabled()) {
                            getLogger().logDebug(RB.getString(this, "jms.core.client.rmi.ResolvedReferenceToServer",
                                                 serverName_));
                        }
                    } catch(Exception aException) {
                        throw new JMSException(RB.getString(this, "jms.core.client.rmi.ErrorGetDelegate",
                                                 aException.getLocalizedMessage()));
                    }
                }
            }
        }
        return delegate_;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of the JmsServerStubIfc
    //
    //////////////////////////////////////////////////////////////////////

    public JmsConnectionStubIfc createConnection(String aClientId, String aUserName, String aPassword)
        throws JMSException {

        JmsConnectionStubIfc              stub       = null;
        RemoteJmsServerConnectionIfc      aDelegate  = null;

        try {
            // A null remote connection is reported by its own JMSException, which passes through
            // unchanged because only RemoteException is caught and rewrapped here.
            aDelegate = getDelegate().
    							createConnection(aClientId, aUserName, aPassword);

            if (aDelegate == null) {
                throw new JMSException(RB.getString(this, "jms.core.client.rmi.FailedRemoteConnection"));
            }

            getLogger().logDebug(RB.getString(this, "jms.core.client.rmi.CreatedConnection", aDelegate));

            // Passing this stub as owner lets the connection's pinger reach the ExceptionListener
            // and lets its sessions use m_port.
            stub = new RmiJmsConnectionStub(aDelegate, pingInterval_, this);
        } catch(RemoteException aException) {
            throw new JMSException(RB.getString(this, "jms.core.client.rmi.FailedCreateConnection",
                                     aException.getLocalizedMessage()));
        }
        return stub;
    }

    /**
     * Same as the three-argument form, but only the client id is sent to the server.
     */
    public JmsConnectionStubIfc createConnection(String aClientId) throws JMSException {

        JmsConnectionStubIfc              stub       = null;
        RemoteJmsServerConnectionIfc      aDelegate  = null;

        try {
            aDelegate = getDelegate().
    							createConnection(aClientId);

            if (aDelegate == null) {
                throw new JMSException(RB.getString(this, "jms.core.client.rmi.FailedRemoteConnection"));
            }

            getLogger().logDebug(RB.getString(this, "jms.core.client.rmi.CreatedConnection", aDelegate));

            stub = new RmiJmsConnectionStub(aDelegate, pingInterval_, this);
        } catch(RemoteException aException) {
            throw new JMSException(RB.getString(this, "jms.core.client.rmi.FailedCreateConnection",
                                     aException.getLocalizedMessage()));
        }
        return stub;
    }

    /**
     * Set the ExceptionListener.
     *
     * @param listener     The ExceptionListener.
     */
    public void setExceptionListener(ExceptionListener listener) {
        listener_ = listener;
    }

    /**
     * Get the ExceptionListener.
     *
     * @return The ExceptionListener.
     */
    public ExceptionListener getExceptionListener() {
        return listener_;
    }

    protected Logger getLogger() {
        // A new default logger is created on every call rather than kept in a field.
        return LoggerService.createDefaultLogger();
    }

	/////////////////////////////////////////////////////////////////////////
	//
	// internals
	//
	/////////////////////////////////////////////////////////////////////////
	private Hashtable makeJndiEnvFromXmlProps( Hashtable xmlProps )
	{
		// Converts keys of the form prefix.FIELD into JNDI property names by reading the static
		// String field FIELD of javax.naming.Context; for example "jndi.PROVIDER_URL" becomes
		// "java.naming.provider.url" with the same value. A key with no dot is used whole as the
		// field name.
		Hashtable resultProps = new Hashtable();
		try{
			Class cls = Class.forName("javax.naming.Context"); 
			Enumeration myEnum = xmlProps.keys();
			while( myEnum.hasMoreElements() )
			{
				String strXmlPropName = (String)myEnum.nextElement();
				String strJndiFieldName = strXmlPropName;
				// Only the text after the first dot is used, so "a.b.PROVIDER_URL" looks for a
				// field named "b.PROVIDER_URL", finds none and is dropped.
				int iDot = strXmlPropName.indexOf( '.' );
				if( iDot != -1 && iDot < strXmlPropName.length() )
					strJndiFieldName = strXmlPropName.substring( iDot + 1 );
				// Keys that name no Context field are skipped silently, so the result holds only
				// the recognised entries.
				try{
				    Field field = cls.getDeclaredField(strJndiFieldName);
				    String strJndiPropName = (String)field.get(null);
					resultProps.put( strJndiPropName, xmlProps.get(strXmlPropName) );
				}
				catch( Exception e ){ /* ignore */ }
			}
		}	
		catch( Exception e ){ /* ignore */ }
		return resultProps;
	}


    //////////////////////////////////////////////////////////////////////
    //
    // Local members
    //
    //////////////////////////////////////////////////////////////////////
    private RemoteJmsServerIfc delegate_    = null;
    /**
     * JNDI environment for the lookup; replaced when the environment carries jndi-props.
     */
    private Hashtable          m_props      = new Hashtable();
    /**
     * Default JNDI name of the server object, overridden by the rmi-server key.
     */
    private String             serverName_  = "JRunJmsServer";
    private ExceptionListener  listener_    = null;

    private int pingInterval_ = RmiJmsConstants.DEFAULT_CLIENT_PING_INTERVAL;
    protected int m_port;

    /**
     * Lock object for the lazy lookup in getDelegate.
     */
    private Boolean block_ = new Boolean(true);

}
