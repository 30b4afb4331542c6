package jrun.jms.wrapper;

import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import jrun.deployment.resource.JmsDestinationMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.JMSAdminHelper;
import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.enterprise.ConnectionFactoryWrapper;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;
import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;
import solberel.util.RB;

/**
 * JMSServiceWrapper is the base helper class for JMS Provider
 * specific wrappers.
 *
 */
public abstract class JMSServiceWrapper extends ServiceAdapter
    implements JMSWrapper
{

    // ExternallyConfigurable Methods
    public void setAdapterType(String type)
    {
        this.AdapterType = type;
    }

    public String getAdapterType() {
	return this.AdapterType;
    };


    /**
     * If null or "none", the name of the server this wrapper
     * is running in is used instead.
     * The resulting value is cached in the AdapterServerName attribute.
     */
    public void setAdapterServerName(String name)
    {
        // "none" is the same value as the DEFAULT constant. Both it and null resolve to this
        // server's own name at the time of the call.
        if ((name == null) ||
            (name.equals("none"))) {
            name = getServerName();
        }
        this.AdapterServerName = name;
    }

    public String getAdapterServerName() {
	return this.AdapterServerName;
    }

    public void setJMSContextFactoryName(String jmsContextFactoryName)
    {
        this.JMSContextFactory = jmsContextFactoryName;
    }

    public String getJMSContextFactoryName()
    {
        return this.JMSContextFactory;
    }


    // JMSWrapper methods

    /**
     * Returns the JMS specific context.
     *
     * @return javax.naming.Context
     * @exception javax.jms.JMSException
     */
    public Context getJMSContext() throws JMSException
    {
        Context _ctx = null;
        try
        {
            // Each call creates a fresh initial context through the security helper with no
            // environment, then looks up "jrun:jms".
            _ctx = (Context)JndiSecurityHelper.getInitialContext( null ).lookup( "jrun:jms" );
        }
        catch (NamingException ne)
        {
            String _error = RB.getString( this,"JMSWrapper.LookupFail", "JRun JMS context", ne );
            getLogger().logError(_error);
            throw new JMSException(_error);
        }

        return _ctx;
    }


    /**
     * returns the provider's JMS context
     * @return javax.naming.Context
     * @exception javax.jms.JMSException
     */
    public Context getJMSProviderContext() throws JMSException
    {
        Context _ctx = null;
        InitialContext _ictx = null;

        try
        {
            // AdapterType must be set before this call. A "remote" adapter has no local provider
            // context, so the call is refused with a JMSException.
            if (AdapterType.equals("remote"))
            {
                throw new JMSException(RB.getString(this,"JMSServiceWrapper.getJMSProviderContextRemote"));
            }

            _ictx = new InitialContext();
            _ctx = (Context) _ictx.lookup( "jrun:jms_provider" );
        }
        catch (NamingException ne)
        {
            String _error = RB.getString( this,"JMSWrapper.LookupFail","JMS Provider context",ne );
            getLogger().logError(_error);
            throw new JMSException(_error);
        }

        return _ctx;

    }

    /**
     * Returns the JMSDefaultQueueConnectionFactory
     *
     * @return javax.jms.QueueConnectionFactory
     * @exception javax.jms.JMSException
     */
    public QueueConnectionFactory getDefaultQueueConnectionFactory() throws JMSException
    {
        QueueConnectionFactory _dQCF = null;
        Context _ctx = null;

        _ctx = getJMSContext();

        try
        {
            // The name comes from setDefaultQCFName. A null name or a bound object of another type
            // makes the lookup or cast fail.
            _dQCF = (QueueConnectionFactory)_ctx.lookup( DefaultQCFName );
        }
        catch (NamingException ne)
        {
            String _error = RB.getString( this, "JMSWrapper.DefaultQCFLookupFail",
               DefaultQCFName,ne.getRootCause() );
            getLogger().logError(_error);
            throw new JMSException(_error);
        }
        return _dQCF;
    }


    /**
     * Returns the JMSDefaultTopicConnectionFactory
     *
     * @return javax.jms.TopicConnectionFactory
     * @exception javax.jms.JMSException
     */
    public TopicConnectionFactory getDefaultTopicConnectionFactory() throws JMSException
    {
        TopicConnectionFactory _dTCF = null;
        Context _ctx = null;

        _ctx = getJMSContext();

        try
        {
            _dTCF = (TopicConnectionFactory)_ctx.lookup( DefaultTCFName );
        }
        catch (NamingException ne)
        {
            String _error = RB.getString( this, "JMSWrapper.DefaultTCFLookupFail",
               DefaultTCFName,ne.getRootCause() );
            getLogger().logError(_error);
            throw new JMSException(_error);
        }
        return _dTCF;
    }


    /**
     * Returns the JMSDefaultXAQueueConnectionFactory
     *
     * @return javax.jms.XAQueueConnectionFactory
     * @exception javax.jms.JMSException
     */
    public XAQueueConnectionFactory getDefaultXAQueueConnectionFactory() throws JMSException
    {
        XAQueueConnectionFactory _dXAQCF = null;
        Context _ctx = null;

        _ctx = getJMSContext();

        try
        {
            // This reuses the queue-factory lookup-failure message key for the XA variant.
            _dXAQCF = (XAQueueConnectionFactory)_ctx.lookup( DefaultXAQCFName );
        }
        catch (NamingException ne)
        {
            String _error = RB.getString( this, "JMSWrapper.DefaultQCFLookupFail",
               DefaultXAQCFName,ne.getRootCause() );
            getLogger().logError(_error);
            throw new JMSException(_error);
        }
        return _dXAQCF;
    }


    /**
     * Returns the JMSDefaultXATopicConnectionFactory
     *
     * @return javax.jms.XATopicConnectionFactory
     * @exception javax.jms.JMSException
     */
    public XATopicConnectionFactory getDefaultXATopicConnectionFactory() throws JMSException
    {
        XATopicConnectionFactory _dXATCF = null;
        Context _ctx = null;

        _ctx = getJMSContext();

        try
        {
            _dXATCF = (XATopicConnectionFactory)_ctx.lookup( DefaultXATCFName );
        }
        catch (NamingException ne)
        {
            // This reuses the topic-factory lookup-failure message key for the XA variant.
            String _error = RB.getString( this, "JMSWrapper.DefaultTCFLookupFail",
               DefaultXATCFName,ne.getRootCause() );
            getLogger().logError(_error);
            throw new JMSException(_error);
        }
        return _dXATCF;
    }

    /**
     * Re-map of the JMSAdapter's getProviderName
     *
     * @return <code>String</code> the provider name or<code>null</code>
     */
    public String getJMSAdapterProviderName()
    {
        String _adapterProviderName = null;
        try
        {
            // Any failure, including the JMSException from the adapter lookup, is swallowed, so
            // callers only ever see a name or null.
            JMSAdapter _adapter = getJMSAdapter();
            if(_adapter != null)
            {
                _adapterProviderName = _adapter.getProviderName();
            }
        }
        catch(Exception e)
        {
        }
        return _adapterProviderName;
    }

    /**
     * Re-map of the JMSAdapter's getProviderVersion
     *
     * @return <code>String</code> the provider version or<code>null</code>
     */
    public String getJMSAdapterProviderVersion()
    {
        String _adapterProviderName = null;
        try
        {
            // This follows the same swallow-and-return-null pattern as the provider name.
            JMSAdapter _adapter = getJMSAdapter();
            if(_adapter != null)
            {
                _adapterProviderName = _adapter.getProviderVersion();
            }
        }
        catch(Exception e)
        {
        }
        return _adapterProviderName;
    }

    /**
     * Returns the JMSAdapter service -- Used to access the JMS Provider
     *
     * @return jrun.jms.adapter.JMSAdapter
     * @exception javax.jms.JMSException
     */
    public JMSAdapter getJMSAdapter() throws JMSException
    {
        JMSAdapter _adapter = null;
        Context _ctx = null;
        String _adapterJndiName = null;

        // m_jmsAdapter is static, so one adapter is shared by every wrapper instance. A null
        // lookup result is not cached, so the lookup repeats on the next call.
        if (m_jmsAdapter == null) {
            synchronized (this) {
                try
                {
                    if (getAdapterType().equals("remote"))
                    {
                        // The remote branch needs the context factory name and JMS URL set first.
                        // It also requires AdapterType to be non-null, or equals() throws.
                        Hashtable _env = new Hashtable(2);

                        _env.put( Context.INITIAL_CONTEXT_FACTORY, getJMSContextFactoryName());
                        _env.put( Context.PROVIDER_URL, getJMSUrl() );

                        // Not a local context, so the remote namespace
                        // can be reached from here.
                        _env.put( "jrun.naming.local", "false" );

                        _ctx = new InitialContext(_env);
                        // For example, server "s1" and domain "d" give
                        // "jrun:service/s1/d-Domain/JMSAdapter". Only the remote branch uses the
                        // configured adapter server name.
                        _adapterJndiName =
                            new StringBuffer().append("jrun:service/")
                            .append(getAdapterServerName()).append("/")
                            .append(getDomainName()).append("-Domain")
                            .append("/JMSAdapter").toString();
                    }
                    else
                    {
                        _adapterJndiName =
                            new StringBuffer().append("jrun:service/")
                            .append(getServerName()).append("/")
                            .append(getDomainName()).append("-Domain")
                            .append("/JMSAdapter").toString();
                        _ctx = new InitialContext();
                    }
                    Object _obj =
                       _ctx.lookup(_adapterJndiName);
                    if (_obj != null)
                    {
                        // narrow() is needed because the remote lookup may return an RMI stub
                        // rather than a plain JMSAdapter.
                        _adapter = (JMSAdapter)PortableRemoteObject
                           .narrow(_obj,JMSAdapter.class);
                    }

                    m_jmsAdapter = _adapter;
                }
                catch (NamingException ne)
                {
                    // Only naming failures are converted here. Other runtime exceptions pass
                    // through unchanged.
                    throw new JMSException(RB.getString( this,"JMSWrapper.LookupFail","JMSAdapter",ne.getRootCause() ));
                }
            }
        }

        return m_jmsAdapter;
    }


    // ExternallyConfigurable Methods

    public void setDefaultQCFName(String qcfName)
    {
        DefaultQCFName = qcfName;
    }

    public String getDefaultQCFName()
    {
        return DefaultQCFName;
    }

    public void setDefaultTCFName(String tcfName)
    {
        DefaultTCFName = tcfName;
    }

    public String getDefaultTCFName()
    {
        return DefaultTCFName;
    }

    public void setDefaultXAQCFName(String xaqcfName)
    {
        DefaultXAQCFName = xaqcfName;
    }

    public String getDefaultXAQCFName()
    {
        return DefaultXAQCFName;
    }

    public void setDefaultXATCFName(String xatcfName)
    {
        DefaultXATCFName = xatcfName;
    }

    public String getDefaultXATCFName()
    {
        return DefaultXATCFName;
    }

    public void setJMSUrl(String jmsUrl)
    {
        JMSUrl = jmsUrl;
    }

    public String getJMSUrl()
    {
        return JMSUrl;
    }

    public void setDefaultTransport(String transportName) {
        if (!JMSTransport.validTransport(transportName)) {
            getLogger().logInfo("Uttempting to set invalid default transport"
                                + transportName
                                + ", reseting to JMS_DEFAULT_TRANSPORT = "
                                + JMS_DEFAULT_TRANSPORT);
            // Any name that JMSTransport rejects falls back to "TCPIP" and is logged at info
            // level, not rejected.
            transportName = JMS_DEFAULT_TRANSPORT;
        }

	DefaultTransport = transportName;
    }

    public String getDefaultTransport() {
	return DefaultTransport;
    };


    public void init() throws Exception {
        // The jrun: and jrun:jms contexts must exist before anything binds into them, so they are
        // created before JNDI binding is enabled.
        setUpJMSContexts();

        // Bind to JNDI by default.
        setBindToJNDI(true);
    }

    /**
     * Setup a destination
     *
     */
    public Destination setupDestination(JmsDestinationMetaData jmsDestinationMetaData)
        throws JMSException {

        Destination _dest = null;
        Context     _jmsCtx = getJMSContext();
        String      _jndiName = null;
        String      _type = null;
        String      _name = null;
        String      _finalJndiName = null;
        boolean     _valid = false;

        try
        {
            // Get the bits and pieces from the metadata.
            _jndiName = jmsDestinationMetaData.getJNDIName();
            _type = jmsDestinationMetaData.getDestinationType();
            _name = jmsDestinationMetaData.getDestinationName();

            // A missing or blank destination type is rejected.
            if ((_type == null) || (_type.trim().length() <= 0))
            {
                // The message shows "null" for a missing value or quotes for a blank one. A
                // whitespace-only type counts as blank.
                String typeDbgStr = ((_type == null)?"null":"\" \"");
                throw new JMSException(RB.getString( this,"JMSWrapper.InvalidDestinationType", typeDbgStr));
            }

            // A missing or blank destination name is rejected.
            if ((_name == null) || (_name.trim().length() <= 0))
            {
                String nameDbgStr = ((_name == null)?"null":"\" \"");
                throw new JMSException(RB.getString( this,"JMSWrapper.InvalidDestinationName", nameDbgStr));
            }

            // Without a JNDI name the destination name is used instead.
            if ((_jndiName == null) || (_jndiName.trim().length() <= 0))
            {
                // For example, a destination named "orders" with no JNDI name is stored under the
                // name derived from "orders".
                _jndiName = _name;
            }

            if (("javax.jms.Queue".equals(_type)) || ("javax.jms.Topic".equals(_type)))
            {
                _valid = true;
                // Keep the final jndiName for the log message before we
                // convert it for the purpose of storing this destination
                _finalJndiName = JMSAdminHelper.getDestinationJndiName(_jndiName, ("javax.jms.Queue".equals(_type)));
                _jndiName = JMSAdminHelper.getDestJndiName(_jndiName, ("javax.jms.Queue".equals(_type)), null);

                // try to see if it is already bound in the JMS context
                _dest = (Destination)_jmsCtx.lookup(_jndiName);

            } else {
                // Incorrect destination type
                throw new JMSException(RB.getString( this,"JMSWrapper.InvalidDestinationType", _type));
            }



        }
        catch (NamingException ne1)
        {
            // The dest is not bound in the JMS context. Now ask
            // the provider and *see* if has it created already
            try
            {
                // A naming miss falls back to asking the provider. Any provider error is ignored,
                // and the destination is created in the finally block.
                _dest = getJMSAdapter().getDestination(_name, _type);
            } catch (Exception n) {
                // ignored; the destination is added below
            };
        } finally {
            // see if we have the dest if not add it
            if (_dest == null && _valid) {
                // The finally block runs on every path, including after a JMSException above. The
                // provider is asked to create the destination only when the metadata was valid
                // and none was found.
                _dest = getJMSAdapter().addDestination(_name,
                                                       _type,
                                                       _jndiName);
            }

            if (_dest != null)
            {
                try {
                    // we really want and need it bound!
                    // so rebind.....
                    ContextUtil.rebind(_jmsCtx, _jndiName, _dest);

                    if (getLogger().isDebugEnabled())
                        {
                            getLogger().logDebug(
                                RB.getString(this,"JMSWrapper.JMSDestinationBound",
                                             _finalJndiName));
                        }
                } catch (NamingException ne2) {
                    // binding failed; the destination is still returned
                }
            }
        }

        return _dest;
    }



    /**
     * Removes a destination
     *
     */
    public boolean removeDestination(String destinationName,
                                     String jndiName)
        throws JMSException {
        boolean bSuccess = true;
        JMSAdapter adapter = getJMSAdapter();

        // remove the destination from the provider
        adapter.removeDestination(destinationName);

        try
        {
            Context ctx = new InitialContext();
            ContextUtil.unbind(ctx, jndiName);
            getLogger().logInfo(RB.getString( this, "JMSWrapper.JMSDestinationUnbound", jndiName));
        }
        catch (NamingException ne)
        {
            // false means only that the JNDI unbind failed. The provider-side removal has already
            // happened.
            bSuccess = false;
        }

        return bSuccess;
    }


    /**
     * Setup the incoming resource refs for JMSConnectionFactories used by
     * JMS EJB Applications.
     */
    public ConnectionFactoryWrapper setupJMSConnectionFactoryResource(
                    ResourceRefMetaData metaData)
        throws JMSException
    {
        JRunConnectionFactoryWrapper _cf = null;
        Context _jctx = getJMSContext();
        String _jndiName = metaData.getJNDIName();
        try
        {
            // A found object must be a JRunConnectionFactoryWrapper, or the cast throws a
            // ClassCastException that is not caught here.
            _cf =(JRunConnectionFactoryWrapper) _jctx.lookup(_jndiName);
        }
        catch (NamingException ne)
        {
            // if it can't be looked up you need to make one!
            JMSServiceWrapper wrapper = this;
            getLogger().logError(RB.getString( wrapper,"JMSWrapper.CFSetupFailed",ne.getLocalizedMessage() ));
            // now make one
            _cf = new JRunConnectionFactoryWrapper(metaData,wrapper);
            // now we need to bind it!
            try
            {
                // bind, not rebind, is used here, so an existing different binding makes this
                // fail. The new wrapper is still returned unbound.
                _jctx.bind(_jndiName,_cf);
            }
            catch (NamingException ne2)
            {
                // I guess we can't bind it so just return it
                wrapper.getLogger().logError(RB.getString( wrapper,"JMSWrapper.FailedToBind", ne2.getLocalizedMessage() ));
            }
        }


        return _cf;
    }


    // Private Methods ///////////////////////////////////////////////////////

    /**
     * Creates the jrun: and jrun:jms contexts for the provider to bind
     * its objects into
     */
    private void setUpJMSContexts()
        throws NamingException
    {
        // Both steps are idempotent: each existing context is reused and only a missing one is
        // created, so init can run repeatedly.
        Context _ctx = new InitialContext();
        try
        {
            _ctx = (Context)_ctx.lookup( "jrun:" );
        }
        catch ( NameNotFoundException nnf )
        {
            // if it is not bound then make a new name space
            _ctx = _ctx.createSubcontext( "jrun:" );
        }
        try
        {
            _ctx = (Context)_ctx.lookup( "jms" );
        }
        catch ( NameNotFoundException nnf )
        {
            // If the jms context is not found then make it
            _ctx = _ctx.createSubcontext( "jms" );
        }
    }


    /**
     * Currently does nothing.
     */
    private void cleanUpJMSContexts()
        throws NamingException
    {
	// no-op
    }




    /**
     * This is a method to 'bind' the Destinations
     * for this ProvideServiceWrapper
     *
     */
    public abstract void bindDestinations()
        throws JMSException;



    /**
     * This is a method to 'bind' the ConnectionFactories
     * for this ProvideServiceWrapper
     *
     */
    public abstract void bindDefaults()
        throws JMSException;


    /**
     * Read by getJMSProviderContext and getJMSAdapter without a null check, so it must be
     * configured before either runs.
     */
    protected String AdapterType = "local";

    protected String AdapterServerName;

    private   String DefaultQCFName;
    private   String DefaultTCFName;
    private   String DefaultXAQCFName;
    private   String DefaultXATCFName;
    private   String DefaultTransport;

    /**
     * JMSURL name
     */
    private   String JMSUrl;

    private   String JMSContextFactory;

    /**
     * the default name for the jms transport
     */
    public final String JMS_DEFAULT_TRANSPORT = "TCPIP";

    /**
     * the one and only local m_jmsAdapter
     */
    public static JMSAdapter m_jmsAdapter = null;


    // Static Attributes /////////////////////////////////////////////////////

    public static final String DEFAULT = "none";
}
