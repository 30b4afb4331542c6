/*
 * Wraps a provider JMS connection factory so that queue and topic connections are opened with
 * credentials chosen from container configuration, then returned inside wrappers from
 * JRunWrapperFactory. Each constructor resolves the provider factory m_cf and the authentication
 * settings, then calls init, which records the adapter's XA support and may look up a matching XA
 * factory. The create methods that take a transacted flag store client type 2 or 3 in
 * m_ClientType. The other create methods read it through getInvokerType and only fall back to
 * InvocationManager while it is still 0, so call order on one wrapper affects later connections.
 */
package jrun.jms.wrapper.enterprise;

import java.io.Serializable;
import java.util.HashMap;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;

import jrun.deployment.resource.JmsConnectionFactoryMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.jms.InvocationManager;
import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.JMSWrapper;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Both the queue and topic factory interfaces are implemented by casting m_cf to the one each
 * create method needs, so calling a create method for a kind m_cf does not implement throws
 * ClassCastException.
 */
public class JRunConnectionFactoryWrapper  implements ConnectionFactoryWrapper, QueueConnectionFactory, TopicConnectionFactory , Serializable, Cloneable
{
    /**
     * These two constants are compared with ResourceRefMetaData.getResType() in the
     * resource-reference constructor to pick the default topic or queue factory.
     */
    public static final String TOPIC_FACTORY = "javax.jms.TopicConnectionFactory";
    public static final String QUEUE_FACTORY = "javax.jms.QueueConnectionFactory";

    private String                  m_cfName;
    private ConnectionFactory       m_cf;
    /**
     * Set by init only when the adapter reports XA support and the lookup succeeds; otherwise it
     * stays null.
     */
    private XAConnectionFactory     m_xacf;
    /**
     * Stays false when init finds no adapter, which skips the XA lookup.
     */
    private boolean                 m_xaSupport;

    private static Logger m_logger = LoggerService.createDefaultLogger();

    /**
     * When true, the create methods prefer m_user and m_password over caller-supplied credentials
     * or an anonymous connection.
     */
    private boolean     m_useContainerAuth = false;
    private String  m_user = null;
    private String  m_password = null;

    // 0 = client type not yet known
    volatile  int m_ClientType = 0;
    
    private String m_providerCFName = null;

    /**
     * Constructor for use with 'assembly container' specific resource type i.e. *TopicConnectionFactory
     * @param cfName connection factory name
     * @param cf connection factory stored in 'assembly container' JNDI naming service
     */
    public JRunConnectionFactoryWrapper(String cfName, ConnectionFactory cf, JMSWrapper jmsWrapper) throws JMSException
    {
        // Credentials are cleared, so connections from this instance open without user and
        // password; the transacted-flag overloads also log an error when they do so.
        m_cfName = cfName;
        m_cf = cf;
        m_useContainerAuth = false;
        m_user = null;
        m_password = null;
        init(m_cf, jmsWrapper);
    }

    /**
     * Constructor for use with provider specific connection factories
     * @param jmsConnectionFactoryMetaData fully qualified connection factory description
     */
    public JRunConnectionFactoryWrapper(JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData, JMSWrapper jmsWrapper)
        throws JMSException
    {
        String _type = null;
        String _transport = null;
        JMSAdapter _adapter = null;
        Context _ctx = null;

        m_user = jmsConnectionFactoryMetaData.getUsername();
        m_password = jmsConnectionFactoryMetaData.getPassword();
        m_cfName = jmsConnectionFactoryMetaData.getFactoryName();
        // Container auth needs both values present and non-empty, so a user with an empty password
        // leaves it off and connections are opened anonymously.
        if ( m_user != null && m_password != null && m_user.length() > 0 && m_password.length() > 0 )
            m_useContainerAuth = true;
        else
            m_useContainerAuth = false;
            
        _type = jmsConnectionFactoryMetaData.getType();
        _transport =   jmsConnectionFactoryMetaData.getTransport();
        
        // Get Adapter 
        _adapter = jmsWrapper.getJMSAdapter();
        // All three are needed to ask the adapter for a provider factory; if any is missing,
        // construction stops with a JMSException before init runs.
        if ( _adapter == null || _type == null || _transport == null  )
        {
            throw new JMSException(RB.getString(this, "jms.wrapper.invalid.connection_factory", null));
        }

        // Get Provider connection factory
        m_cf = _adapter.getConnectionFactory(_type, _transport);
        
        init(m_cf, jmsWrapper);
    }

    public JRunConnectionFactoryWrapper(ResourceRefMetaData metaData, JMSWrapper jmsWrapper) throws JMSException
    {
        Context _ctx = null;

        // Credentials and the container-auth flag are taken as given here; unlike the metadata
        // constructor, non-empty values are not required.
        m_user = metaData.getUser();
        m_password = metaData.getPassword();
        m_useContainerAuth = metaData.isContainerAuth();

        // get connection factory assigned by assembly container administrator
        // for a given resource type ( logical specification of a connection factoy types TCF/QCF ) or JNDI name
        if ( metaData.getResType().equals(QUEUE_FACTORY) )  // use existing QCF
        {
            m_cfName = jmsWrapper.getDefaultQCFName();
            m_cf = jmsWrapper.getDefaultQueueConnectionFactory();
        }
        else if ( metaData.getResType().equals(TOPIC_FACTORY) )  // use existing TCF
        {
            m_cfName = jmsWrapper.getDefaultTCFName();
            m_cf = jmsWrapper.getDefaultTopicConnectionFactory();
        }
        else
        {
            // Any resource type other than the two interface names is rejected, and the offending
            // type is put in the message.
            throw new JMSException(RB.getString(  JRunConnectionFactoryWrapper.class
                                              , "jms.wrapper.invalid.connection_factory_type"
                                              , metaData.getResType())
                                  );
        }

        // The default factory for the chosen type may be absent; failing here stops a wrapper with
        // a null m_cf from reaching init or the create methods.
        if ( m_cf == null )
        {
            throw new JMSException(RB.getString(this, "jms.wrapper.invalid.connection_factory",  m_cfName));
        }

        init(m_cf, jmsWrapper);
    }

    /**
     * Returns a customized copy, or null when no change is needed. The condition parses as (user
     * and password set and container auth on) or (container-auth flag differs from this
     * wrapper's). For example, a wrapper with container auth on and a reference with it off yields
     * a copy with null credentials, while both off yields null.
     */
    public ConnectionFactoryWrapper setClientConfiguration(ResourceRefMetaData metaData)
    {
        // create a customized copy only if the authentication settings differ
        JRunConnectionFactoryWrapper _custom = null;
        if ( metaData.getUser() != null
             && metaData.getPassword() != null
             && metaData.isContainerAuth() == true
             || m_useContainerAuth != metaData.isContainerAuth() )
        {
            try
            {
                _custom = (JRunConnectionFactoryWrapper) this.clone();
            }
            catch ( CloneNotSupportedException cnse )
            {
            }

            // Credentials are copied only with container auth; otherwise they are cleared so the
            // copy cannot reuse this wrapper's values.
            _custom.m_useContainerAuth = metaData.isContainerAuth();
            if ( _custom.m_useContainerAuth == true )
            {
                _custom.m_user = metaData.getUser();
                _custom.m_password = metaData.getPassword();
            }
            else
            {
                _custom.m_user = null;
                _custom.m_password = null;
            }

        }


        return _custom;
    }
    
    /** @see QueueConnectionFactory */
    public QueueConnection createQueueConnection(boolean transacted) throws JMSException
    {
        QueueConnection    _qc = null;
        ConnectionWrapper   _cw = null;
        // This local matches the value stored below and goes to the wrapper factory directly
        // instead of being read back from the shared field.
        int _clientType = transacted ? 3 : 2;

        // Storing the type lets later no-argument create calls on this wrapper report the same
        // type through getInvokerType.
        if(transacted == true)
            m_ClientType = 3;
        else
            m_ClientType = 2;

        // assembly template with username/password
        if (m_useContainerAuth == true )
        {
            // Credential validation
            if ( validateCredentials() == false )
            {
                // Container auth without both credentials is logged and falls back to an anonymous
                // connection instead of failing.
                m_logger.logError(RB.getString(  this
                                                ,"JRunConnectionFactoryWrapper.container.auth"
                                                ,RB.getString(this,"jms.undefined.usercredentials")));
                _qc = ((QueueConnectionFactory)m_cf).createQueueConnection();
            }
            else
            {
                _qc = ((QueueConnectionFactory)m_cf).createQueueConnection(m_user,m_password);
            }
        }
        else
        {
            // without username/password ( application to use Topic/Queue connection factory)
            m_logger.logError(RB.getString(  this
                                          ,"JRunConnectionFactoryWrapper.app.auth"
                                          ,RB.getString(this,"jms.wrong.methodcall")));
            // Without container auth, this overload always opens an anonymous connection after
            // logging an error.
            _qc = ((QueueConnectionFactory)m_cf).createQueueConnection();
        }
        // The wrapper factory's result must be a JRunXAConnectionWrapper, or the cast on the next
        // line throws ClassCastException. Its m_MDBContainerOriginated flag is set only by the
        // transacted-flag overloads.
        _cw = (ConnectionWrapper) JRunWrapperFactory.getQueueConnectionWrapper(_qc, _clientType);
        ((JRunXAConnectionWrapper)_cw).m_MDBContainerOriginated = true;
        
        return (QueueConnection) _cw;
    }
    
    /** @see QueueConnectionFactory */
    public QueueConnection createQueueConnection(boolean transacted, String user, String password) throws JMSException
    {
        QueueConnection    _qc = null;
        ConnectionWrapper   _cw = null;
        int _clientType = transacted ? 3 : 2;
        if(transacted == true)
            m_ClientType = 3;
        else
            m_ClientType = 2; 
            
        // Credentials are chosen in this order: the container values when container auth is on and
        // both are set, then the caller's when both are non-null, then none. For example, with
        // container auth off, a user with a null password gives an anonymous connection. An error
        // is logged even when the container values are used.
        if ( m_useContainerAuth == true && validateCredentials()  )
        {            
            // assembly descriptor with username/password
            m_logger.logError(RB.getString(  this
                                            ,"JRunConnectionFactoryWrapper.container.auth"
                                            ,RB.getString(this,"jms.credentials.error")));
            _qc = ((QueueConnectionFactory)m_cf).createQueueConnection(m_user,m_password);
        }
        else if ( user != null && password != null )
        {
            _qc = ((QueueConnectionFactory)m_cf).createQueueConnection(user, password);
        }
        else
        {
            _qc = ((QueueConnectionFactory)m_cf).createQueueConnection();

        }
        
        _cw = (ConnectionWrapper) JRunWrapperFactory.getQueueConnectionWrapper(_qc, _clientType);
        ((JRunXAConnectionWrapper)_cw).m_MDBContainerOriginated = true;
        
        return (QueueConnection) _cw;
    }

    /** @see TopicConnectionFactory */
    public TopicConnection createTopicConnection(boolean transacted) throws JMSException
    {
        TopicConnection    _tc = null;
        ConnectionWrapper   _cw = null;
        if(transacted == true)
        {
            m_ClientType = 3;
            // The transacted topic path hands off to the no-argument overload, which uses the
            // recorded client type 3 through getInvokerType; its wrapper is then marked here.
            _cw = (ConnectionWrapper) createTopicConnection();
            ((JRunXAConnectionWrapper)_cw).m_MDBContainerOriginated = true;
            return (TopicConnection) _cw;
        }
        else
            m_ClientType = 2;

        // assembly descriptor with username/password
        if ( m_useContainerAuth == true )
        {
            // Same fallback as the queue variant: missing credentials are logged and an anonymous
            // connection is opened.
            if ( validateCredentials() == false )
            {
                m_logger.logError(RB.getString( this
                                                ,"JRunConnectionFactoryWrapper.container.auth"
                                                ,RB.getString(this, "jms.credentials.error")
                                                  )
                                 );
                _tc = ((TopicConnectionFactory)m_cf).createTopicConnection();
            }
            else
            {
                _tc = ((TopicConnectionFactory)m_cf).createTopicConnection(m_user,m_password);
            }
        }
        else
        {
            // without username/password
            m_logger.logError(RB.getString(  this
                                          , "JRunConnectionFactoryWrapper.app.auth"
                                          , RB.getString(this, "jms.credentials.wrong.usage2")));
                      
            _tc = ((TopicConnectionFactory)m_cf).createTopicConnection();      
        }

        // Type 2 is passed as a literal; it equals m_ClientType because only the non-transacted
        // path reaches this line.
        _cw = (ConnectionWrapper) JRunWrapperFactory.getTopicConnectionWrapper(_tc, 2);
        ((JRunXAConnectionWrapper)_cw).m_MDBContainerOriginated = true;
        
        return (TopicConnection) _cw;
    }

    /** @see TopicConnectionFactory */
    public TopicConnection createTopicConnection(boolean transacted, String user, String password) throws JMSException
    {
        TopicConnection    _tc = null;
        ConnectionWrapper   _cw = null;
        int _clientType = transacted ? 3 : 2;
        if(transacted == true)
            m_ClientType = 3;
        else
            m_ClientType = 2;

        // Same order as the queue variant: the container credentials, then the caller's pair when
        // both are non-null, then anonymous.
        if ( m_useContainerAuth == true  && validateCredentials() )
        {
            m_logger.logError(RB.getString(  this
                                            ,"JRunConnectionFactoryWrapper.container.auth"
                                            ,RB.getString(this
                                                           ,"jms.credentials.wrong.usage1")));
            _tc = ((TopicConnectionFactory)m_cf).createTopicConnection(m_user,m_password);
        }
        else if ( user != null && password != null )
        {
            _tc = ((TopicConnectionFactory)m_cf).createTopicConnection(user, password);
        }
        else
        {
            _tc = ((TopicConnectionFactory)m_cf).createTopicConnection();
        }

        _cw = (ConnectionWrapper) JRunWrapperFactory.getTopicConnectionWrapper(_tc, _clientType);
        ((JRunXAConnectionWrapper)_cw).m_MDBContainerOriginated = true;
        
        return (TopicConnection) _cw;
    }

    /** @see QueueConnectionFactory */
    public QueueConnection createQueueConnection() throws JMSException
    {
        QueueConnection _qc = null;

        // assembly descriptor with username/password
        if ( m_useContainerAuth == true )
        {
            // Only null is checked, as in validateCredentials; the metadata constructor
            // additionally guarantees non-empty values when it turns container auth on.
            if (  m_user != null && m_password != null )
            {
                // With false, getDelegate returns m_cf.
                _qc = ((QueueConnectionFactory)getDelegate(false)).createQueueConnection(m_user, m_password);
            }
            else
            {
                  m_logger.logError(RB.getString( this
                                                  , "JRunConnectionFactoryWrapper.container.auth"
                                                  , RB.getString(this, "jms.credentials.error")
                                                 )
                                   );
                _qc = ((QueueConnectionFactory)getDelegate(false)).createQueueConnection();
            }
        }
        else
        {
            m_logger.logError(RB.getString( this, "JRunConnectionFactoryWrapper.app.auth.anonymus" ));
            _qc = ((QueueConnectionFactory)getDelegate(false)).createQueueConnection();
        }

        // Unlike the flag overloads, this connection is not marked with m_MDBContainerOriginated.
        // Its type is m_ClientType if a flag overload ran earlier on this wrapper, else
        // InvocationManager's current type.
        return JRunWrapperFactory.getQueueConnectionWrapper(_qc, getInvokerType() );
    }

    /** @see QueueConnectionFactory */
    public QueueConnection createQueueConnection(String user, String password) throws JMSException
    {
        QueueConnection _qc = null;
        ConnectionWrapper   _cw = null;
        // When container auth is on and both credentials are set, they replace the caller's;
        // otherwise the caller's pair is passed on as given, nulls included.
        if ( m_useContainerAuth == true  && validateCredentials() )
        {
            // assembly descriptor with username/password
            m_logger.logError(RB.getString( this
                                            , "JRunConnectionFactoryWrapper.container.auth"
                                            , RB.getString(this , "jms.credentials.wrong.usage1") ));
            _qc = ((QueueConnectionFactory)getDelegate(false)).createQueueConnection(m_user,m_password);
        }
        else
        {

            _qc = ((QueueConnectionFactory)getDelegate(false)).createQueueConnection(user, password);
        }

        return JRunWrapperFactory.getQueueConnectionWrapper(_qc, getInvokerType());
    }

    /** @see TopicConnectionFactory */
    public TopicConnection createTopicConnection() throws JMSException
    {
       TopicConnection _tc = null;

       // assembly descriptor with username/password
      if ( m_useContainerAuth == true )
      {
            // Mirrors createQueueConnection(): the configured credentials if both are set, else a
            // logged anonymous fallback.
            if ( m_user != null && m_password != null)
            {
                _tc = ((TopicConnectionFactory)getDelegate(false)).createTopicConnection(m_user, m_password);
            }
            else
            {

                  m_logger.logError(RB.getString(  this
                                                  ,"JRunConnectionFactoryWrapper.container.auth"
                                                  ,RB.getString(this, "jms.credentials.error")));
                 _tc = ((TopicConnectionFactory)getDelegate(false)).createTopicConnection();
            }
      }
      else
       {
           m_logger.logError(RB.getString(this, "JRunConnectionFactoryWrapper.app.auth.anonymus"));
          _tc = ((TopicConnectionFactory)getDelegate(false)).createTopicConnection();
       }

        return JRunWrapperFactory.getTopicConnectionWrapper(_tc, getInvokerType());
    }

    /** @see TopicConnectionFactory */
    public TopicConnection createTopicConnection(String user, String password) throws JMSException
    {
        TopicConnection _tc = null;

      // Same precedence as the queue variant: the container credentials override the caller's,
      // which are otherwise passed through unchecked.
      if ( m_useContainerAuth == true  && validateCredentials() )
       {
            // assembly descriptor with username/password
              m_logger.logError(RB.getString(  this
                                              , "JRunConnectionFactoryWrapper.container.auth"
                                              , RB.getString(this
                                                              ,"jms.credentials.wrong.usage1")
                                             ));
            _tc = ((TopicConnectionFactory)getDelegate(false)).createTopicConnection(m_user,m_password);
      }
      else
      {
        _tc = ((TopicConnectionFactory)getDelegate(false)).createTopicConnection(user, password);
      }

       return JRunWrapperFactory.getTopicConnectionWrapper(_tc, getInvokerType());
    }

    private String getJRunCFName()
    {
        // For example, a factory name of TCF gives JRunTCF, and a null name gives JRunnull through
        // string concatenation.
        return "JRun" + m_cfName;
    }

    /**
     * Determines XA support of the adapter and looks up the matching XA connection factory.
     */
    private void init(ConnectionFactory cf, JMSWrapper jmsWrapper) throws JMSException
    {
        JMSAdapter _adapter = null;

        _adapter = jmsWrapper.getJMSAdapter();
        // Without an adapter, m_xaSupport keeps its default false, so no XA lookup happens.
        if ( _adapter != null )
        {
            m_xaSupport = _adapter.hasXASupport();
        }
        else
        {
            m_logger.logError(RB.getString(this, "jms.invalid.adapter"));
        }
        HashMap _cfConfig = null;

        if (m_xaSupport )
        {
            try
            {
                // The queue interface is tested first, so a factory implementing both interfaces
                // gets the XA queue factory.
                if ( cf instanceof QueueConnectionFactory )
                    m_xacf = jmsWrapper.getDefaultXAQueueConnectionFactory();
                else if ( cf instanceof TopicConnectionFactory )
                    m_xacf = jmsWrapper.getDefaultXATopicConnectionFactory();
                else
                {
                    // The handler below catches this exception, so an unknown factory type only
                    // leaves m_xacf null and construction continues.
                    throw new JMSException(RB.getString(this, "jms.wrapper.invalid.connection_factory_type"));
                }
            }
            catch ( JMSException jmse )
            {
                 // XA requested,  underlaying JMS Provider doesn't support XA
                 m_logger.logDebug(RB.getString(this , "jms.xa.no_provider_support"));
            }
        }
        else
        {
            // XA not requested
            m_logger.logDebug(RB.getString(this , "jms.xa.no_provider_support"));
        }

    }

    boolean validateCredentials()
    {
        boolean _valid = true;

        // Checks presence only, so empty strings pass.
        if ( m_user == null  || m_password == null )
            _valid = false;

         return _valid;
    }

    private int getInvokerType()
    {
        int _invoker = 0;

        // 0 means no flag overload has run on this wrapper. The code here only ever assigns 2 or
        // 3, so once it is set, it overrides InvocationManager for all later calls.
        if ( m_ClientType != 0 )
        {
            _invoker = m_ClientType;
        }
        else
        {
            _invoker = InvocationManager.getInvokerType();
        }

        return  _invoker;
    }

    private ConnectionFactory getDelegate(boolean transacted)
    {
        ConnectionFactory _cf = null;

        // The XA factory is chosen only for a transacted request after init has found one; the
        // create methods here pass false and so get m_cf.
        if ( transacted && m_xacf != null )
            _cf = (ConnectionFactory) m_xacf;
        else
           _cf = m_cf;

        // if transacted and XA not supported, return Topic/Queue connection factory

        return _cf;
    }


}
