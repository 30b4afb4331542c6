/*
 * Runs the built-in JMS core service behind the JRun adapter interface. init creates a
 * JMSCoreService, adds it, initializes it and then runs the base init. start starts that same core
 * service before the base start, so init must come first, or start meets a null core service.
 * Destinations are added and removed through the JmsAdmin singleton. Connection factory names are
 * built from a transport that the configuration manager's server metadata must know.
 */
package jrun.jms.adapter;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.jms.JMSAdminHelper;
import jrun.jms.core.JMSCoreService;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.TransportMetaData;
import jrun.jms.core.server.JmsAdmin;
import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;

public class JRunMQAdapter extends JRunJMSAdapter {
 
 private final String PROVIDER_NAME    = "JRunMQ"; 
 private final String PROVIDER_VERSION = "1.0";
 private static final String DEFAULT_CONGFIG_FILE_NAME = "jrun-jms.xml";
 private JMSCoreService m_coreService = null;

  public JRunMQAdapter(){
    super();
  }

  public boolean hasXASupport(){
      return false;
  }
  
  public String getProviderVersion(){
    return PROVIDER_VERSION;
  }

  public String getProviderName(){
    return PROVIDER_NAME;
  }

  public Object getAdapterConfiguration(){
    return null;
  }

  public void loadAdapterConfiguration() throws JMSException{
  }

  public String getDefaultConfigFileName(){
      return DEFAULT_CONGFIG_FILE_NAME;
  }

  /**
   * The type codes come from JMSAdminHelper.getConnectionFactoryTypeAsInt. Only 1 and 2 produce a
   * name: transport T with type 1 gives "T/QueueConnectionFactory". The XA codes 3 and 4 fall to
   * default and return null.
   */
  public String getConnectionFactoryName(String transport,int type) throws JMSException {

    if(isValidTransport(transport) == false) {
      throw new JMSException(RB.getString(this,"JRunJMSAdapter.InvalidTransport"
        , transport));
    }
    String factoryName = null;
    switch(type){
      case 1:
        factoryName = transport + "/QueueConnectionFactory";
        break;
      case 2:
        factoryName = transport + "/TopicConnectionFactory";
        break;
      default:
        factoryName = null;
    }
    return factoryName;
  }
  
  /**
   * This method is used to add a destination. 
   *@return Administered Object (javax.jms.Destination)
   */
  public Destination addDestination(String name,String type,String jndi /*dummy*/) throws JMSException {
      
      Destination _dest = null; 
      boolean _isQueue = false;
      Context   _ctx = null;     

       // The comparison ignores case, and any type other than javax.jms.Queue is treated as a
       // topic.
       _isQueue = "javax.jms.Queue".equalsIgnoreCase(type); 

      // With a null context the result has no prefix, so name "jms/orders" as a queue becomes
      // "queue/orders". The jndi argument is never read.
      String _defaultName = JMSAdminHelper.getDestJndiName(name, _isQueue, null);
      try {
          JmsAdmin _localAdmin = JmsAdmin.instance();
          // JmsAdmin receives the name as given, not the normalized JNDI name.
          if(_localAdmin.addDestination(name, new Boolean(_isQueue)) == false) {
              throw new JMSException(RB.getString(this,"JRunJmsAdapter.FailToCreateDestination",name));
          }

          _ctx = JndiSecurityHelper.getInitialContext(null);
          // the new destination is looked up under the jms_provider context
          _dest = (Destination) _ctx.lookup("jms_provider/" + _defaultName);
      }
      catch(NamingException ne) {
          // The NamingException is linked so callers can reach the underlying cause.
          JMSException jmse = new JMSException(RB.getString(this,"JrunJmsAdapter.FailToBindDestination", ne.getMessage()));
          jmse.setLinkedException(ne);
          throw jmse;
      }

      return _dest; 
  }   
  
  public void removeDestination(String name) throws JMSException {

    boolean bSuccess = JmsAdmin.instance().removeDestination(name);
    if(!bSuccess) { 
        throw new JMSException(RB.getString(this,"JrunJmsAdapter.FailToRemoveDestination",name));
    } 
  }

  private boolean isValidTransport(String transport){

    boolean _retVal = false;
    // A transport is valid only when the server metadata holds a TransportMetaData under that
    // exact name.
    TransportMetaData _tlMD =
      ConfigurationManagerService.instance().getConfig(
        ).getServerMetaData().getTransport(transport);
    if(_tlMD != null){
      _retVal = true;
    }
    return _retVal;
  }

  /**
   * Initialize the jms adapter
   */  
  public void init() throws Exception{

    // The core service is added and initialized before the base init. The base init builds the
    // jms_provider context and sets bInitialized, after which the setters are ignored.
    m_coreService = new JMSCoreService();
    addService(m_coreService);
    m_coreService.init();
    super.init();
  }

  public void start() throws Exception {
    // The core service starts before the partition's own start.
    m_coreService.start();
    super.start();
  }


}
