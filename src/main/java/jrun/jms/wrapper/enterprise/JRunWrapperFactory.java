/*
 * Builds and locates the wrapper objects that sit between JMS clients and the JRun JMS provider. A
 * JMSWrapper service object is found through JNDI and cached in a static field by the no-argument
 * getJMSWrapper, which destination setup and connection factory creation use. Connection and
 * session wrappers are created by reflection from a class name built from a client-type prefix,
 * then given their delegate and invoker type. Consumer and producer wrappers are constructed
 * directly. Failures are logged for the service lookup, wrapped in JMSException for connection
 * factories and turned into RuntimeException for reflective creation.
 */
package jrun.jms.wrapper.enterprise;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.deployment.resource.JmsConnectionFactoryMetaData;
import jrun.deployment.resource.JmsDestinationMetaData;
import jrun.jms.wrapper.JMSWrapper;
import jrun.naming.JndiSecurityHelper;
import jrun.naming.NamingService;

import solberel.logger.LoggerService;
import solberel.util.ContextUtil;
import solberel.util.RB;

public class JRunWrapperFactory 
  implements WrapperFactory {
  /**
   * Client types outside 1 to 3 get this prefix, which selects the Restricted wrapper classes such
   * as JRunXARestrictedConnectionWrapper.
   */
  public static final String J2EE_CLIENT_PREFIX                     = "JRunXARestricted";
  /**
   * These three prefixes share one value, so client types 1, 2 and 3 all resolve to the same
   * wrapper classes.
   */
  public static final String STANDALONE_CLIENT_PREFIX               = "JRunXA";
  public static final String MDB_CONTAINER_CLIENT_PREFIX            = "JRunXA";
  public static final String MDB_TRANSACTED_CONTAINER_CLIENT_PREFIX = "JRunXA";
  /**
   * Only the no-argument getJMSWrapper fills this cache; the named overload reads it but never
   * writes it.
   */
  public static JMSWrapper m_jmsWrapper = null;

  /**
   * Returns the cached wrapper when its server name matches; otherwise looks the service up
   * without caching the result. Returns null when a lookup fails or the bound object is not a
   * JMSWrapper.
   */
  public static JMSWrapper getJMSWrapper(String jrunServerName) {
    String _jndiName = null;
    JMSWrapper _wrapper = null;

    if ((m_jmsWrapper != null) && (m_jmsWrapper.getServerName().equals(jrunServerName))) {
	    _wrapper = m_jmsWrapper;

    } else {
      // A name equal to this JVM's jrun.server.name system property is treated as the local server
      // and resolved in the server context.
      if (jrunServerName != null && jrunServerName.equals(System.getProperty("jrun.server.name"))) {
        try {
          _wrapper =  (JMSWrapper) NamingService.lookupInServerContext("JRunJMS-Domain/JMSServiceWrapper");
        } catch (NamingException ne) {
          
          LoggerService.createDefaultLogger().logError(RB.getString(JRunWrapperFactory.class, "jms.wrapper.enterprise.LookupOfServiceWrapperFailed", ne.getLocalizedMessage()));
        }
      } else {
        // Example: server name srv1 gives service/srv1/JRunJMS-Domain/JMSServiceWrapper, while a
        // null name drops the server segment.
        if (jrunServerName != null) {
          _jndiName = "service/" + jrunServerName + "/JRunJMS-Domain/JMSServiceWrapper"; 
        } else {
          _jndiName = "service/JRunJMS-Domain/JMSServiceWrapper";
        }
        try {
          Context ictx = JndiSecurityHelper.getInitialContext(null);
          Object _obj = ictx.lookup(_jndiName);
          if (_obj instanceof JMSWrapper) {
            _wrapper = (JMSWrapper) _obj;
          }
        } catch (NamingException ne) {
          LoggerService.createDefaultLogger().logError(RB.getString(JRunWrapperFactory.class, "jms.wrapper.enterprise.LookupOfServiceWrapperFailed", ne.getLocalizedMessage()));
        }
      }
    }
    
    return _wrapper;

  }
  
  /**
   * Resolves the wrapper for the local server name on first use and caches it; if the lookup
   * yields null, the field stays null and the next call tries again.
   */
  public static JMSWrapper getJMSWrapper()
  {
    if (m_jmsWrapper == null) {
      String _serverName = null;
      
      _serverName = System.getProperty("jrun.server.name");
      m_jmsWrapper = getJMSWrapper(_serverName);
    }
    return m_jmsWrapper;
  }
  
  /**
   * Destination creation is handed to the service wrapper returned by getJMSWrapper().
   */
  public static Destination setupDestination(JmsDestinationMetaData jmsDestinationMetaData) 
    throws JMSException
  {
    Destination _dest = null;
    JMSWrapper _wrapper = null;
    Context _jmsctx = null;
    String _jndiName = null;

    _wrapper = getJMSWrapper();

    _dest = _wrapper.setupDestination(jmsDestinationMetaData);
    return _dest;
  }


  /**
   * Creates a new factory wrapper around the metadata and binds it in the service wrapper's JMS
   * context when the metadata has a JNDI name; without a name it is returned unbound.
   */
  public static ConnectionFactory getConnectionFactoryWrapper(JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData)
    throws JMSException
  {
    ConnectionFactoryWrapper _cfw = null;
    JMSWrapper _wrapper = getJMSWrapper();
    Context _jmsctx = null;
    String _jndiName = null;

    _cfw = new JRunConnectionFactoryWrapper(jmsConnectionFactoryMetaData, _wrapper);
    _jmsctx = _wrapper.getJMSContext();
    try {
      _jndiName = jmsConnectionFactoryMetaData.getJNDIName();
      if (_jndiName != null) {
        // The binding is relative to the JMS context, so a leading jms/ is dropped: jms/OrderCF is
        // bound as OrderCF.
        if (_jndiName.startsWith("jms/")) {
          _jndiName = _jndiName.substring(4, _jndiName.length());
        }
        ContextUtil.bind(_jmsctx, _jndiName, _cfw);
      }
    } catch (NamingException ne) {
      // Binding failures surface as JMSException; the NamingException only feeds the message text.
      throw new JMSException(RB.getString(JRunWrapperFactory.class, "jms.deployment.ConnectionFactory", ne));
    }
    return _cfw;
  }

  /**
   * The looked-up object is returned as found; it must implement QueueConnectionFactory or the
   * cast throws ClassCastException, which is not caught here.
   */
  public static QueueConnectionFactory getQueueConnectionFactoryWrapper(String qcfNameJNDI)
    throws JMSException
  {
    QueueConnectionFactory _qcf = null;
    try {
      InitialContext _ictx = new InitialContext();
      _qcf = (QueueConnectionFactory) _ictx.lookup(qcfNameJNDI); 
      
    } catch (NamingException ne) {
      ne.printStackTrace();
      // The NamingException is kept as the linked exception so callers can reach the root cause.
      JMSException jmse = new JMSException(RB.getString(JRunWrapperFactory.class, "jms.wrapper.enterprise.LookupOfQueueCFFailed", qcfNameJNDI));
      jmse.setLinkedException(ne);
      throw jmse;
    }
    return _qcf;
  }
  
  /**
   * Topic counterpart of getQueueConnectionFactoryWrapper, with the same lookup, cast and error
   * handling.
   */
  public static TopicConnectionFactory getTopicConnectionFactoryWrapper(String tcfNameJNDI)
    throws JMSException
  {
    TopicConnectionFactory _tcf = null;
    
    try {
      InitialContext ictx = new InitialContext();
      _tcf = (TopicConnectionFactory) ictx.lookup(tcfNameJNDI);
      
    } catch (NamingException ne) {
      ne.printStackTrace();
      JMSException jmse = new JMSException(RB.getString(JRunWrapperFactory.class, "jms.wrapper.enterprise.LookupOfTopicCFFailed", tcfNameJNDI));
      jmse.setLinkedException(ne);
      throw jmse;
    }
    return _tcf;       
  }

  /**
   * Example: client type 1 loads jrun.jms.wrapper.enterprise.JRunXAConnectionWrapper, and type 4
   * loads JRunXARestrictedConnectionWrapper. The invoker type must be set because that wrapper
   * reads it when creating sessions.
   */
  public static QueueConnection getQueueConnectionWrapper(QueueConnection connection, int clientType) {
    ConnectionWrapper _cw = null;

    _cw = (ConnectionWrapper) getWrapperClassInstance("ConnectionWrapper", getWrapperPrefix(clientType));
    _cw.setDelegate(connection);
    ((AbstractConnectionWrapper)_cw).setInvokerType(clientType);
    return _cw;
  }

  public static TopicConnection getTopicConnectionWrapper(TopicConnection connection, int clientType)
    throws JMSException
  {
    ConnectionWrapper _cw = null;

    _cw = (ConnectionWrapper) getWrapperClassInstance("ConnectionWrapper", getWrapperPrefix(clientType));
    _cw.setDelegate(connection);
    ((AbstractConnectionWrapper)_cw).setInvokerType(clientType);
    return _cw;
  }

  /**
   * Links the new session wrapper back to its connection wrapper and passes on the client type, so
   * a session and its connection resolve to the same prefix family.
   */
  public static QueueSession getQueueSessionWrapper(ConnectionWrapper cw, 
						    QueueSession qs, int clientType)
    throws JMSException
  {
    SessionWrapper _sw = (SessionWrapper) getWrapperClassInstance("SessionWrapper", getWrapperPrefix(clientType));
    
    _sw.setDelegate(qs);
    _sw.setConnectionWrapper(cw);
    ((AbstractSessionWrapper)_sw).setInvokerType(clientType);
    return _sw;
  }

  /**
   * Accepts a plain Session delegate; the created session wrapper is returned as a TopicSession.
   */
  public static TopicSession getTopicSessionWrapper(ConnectionWrapper cw, 
						    Session  ts, int clientType)
    throws JMSException
  {
    SessionWrapper _sw = (SessionWrapper) getWrapperClassInstance("SessionWrapper", getWrapperPrefix(clientType));
    
    _sw.setDelegate(ts);
    _sw.setConnectionWrapper(cw);
    ((AbstractSessionWrapper)_sw).setInvokerType(clientType);
    return _sw;
  }


  /**
   * Consumer wrappers receive the client type, while the producer wrappers below do not.
   */
  public static QueueReceiver getQueueReceiverWrapper(SessionWrapper sw, QueueReceiver qc, int clientType)
    throws JMSException
  {
    return new JRunMessageConsumerWrapper(sw, qc, clientType);
  }

  public static TopicSubscriber getTopicSubscriberWrapper(SessionWrapper sw, TopicSubscriber ts, int clientType)
    throws JMSException
  {
    return new JRunMessageConsumerWrapper(sw, ts, clientType);
  }

  /**
   * Queue senders and topic publishers share one wrapper class whose methods cast the delegate to
   * the interface they need.
   */
  public static QueueSender getQueueSenderWrapper(SessionWrapper sw, QueueSender qs) 
    throws JMSException
  {
    return new JRunMessageProducerWrapper(sw, qs); 
  }
  
    public static TopicPublisher getTopicPublisherWrapper(SessionWrapper sw, TopicPublisher tp) 
    throws JMSException
  {
    return new JRunMessageProducerWrapper(sw, tp); 
  }
  


  /**
   * Example: jms/MyQCF and MyQCF both give JRunMyQCF; name must not be null.
   */
  public static String getJRunFactoryName(int clientType, String name){
    String _factoryName = "";
    String _strippedFN = "";

    if (name.startsWith("jms/")) {
      _strippedFN = name.substring(4);
    } else {
      _strippedFN = name;
    }

    // Every client type uses the same "JRun" prefix
    _factoryName = "JRun" + _strippedFN;

    return _factoryName;
  }

  /**
   * Client types 1 to 3 map to JRunXA; every other value, including 4 to 7 and any negative or
   * unknown number, maps to JRunXARestricted.
   */
  private static String getWrapperPrefix(int clientType) {
    String _prefix = J2EE_CLIENT_PREFIX;
    
    switch(clientType) {
    case 1 :
      _prefix = STANDALONE_CLIENT_PREFIX;
      break;
    case 2 :
      _prefix = MDB_CONTAINER_CLIENT_PREFIX;
      break;
    case 3 :
      _prefix = MDB_TRANSACTED_CONTAINER_CLIENT_PREFIX;
      break;
    case 4 :
    case 5 :
    case 6 :
    case 7 :
      _prefix = J2EE_CLIENT_PREFIX;
      break;
    default :
      _prefix = J2EE_CLIENT_PREFIX;
    }
    return _prefix;
  }

  /**
   * Class.forName plus newInstance needs a public no-argument constructor on the target class. Any
   * failure, from a missing class to a throwing constructor, becomes a RuntimeException whose
   * message holds the cause's text but which does not chain the cause.
   */
  private static Object getWrapperClassInstance(String wrapperName, String wrapperPrefix) {
    String _className = "jrun.jms.wrapper.enterprise."+wrapperPrefix+wrapperName;
    Object _classInstance = null;
    Class  _class = null;
    
    try {   
      _class = Class.forName(_className);
      _classInstance = _class.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Unable to create wrapper class instance: " + e);
    }
    return _classInstance;
  }

}
