package jrun.jms.adapter;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import jrun.jms.JMSAdminHelper;
import jrun.naming.JndiSecurityHelper;

import solberel.kernel.ServicePartition;
import solberel.util.RB;

/**
 * This abstract class specifies the methods that a provider must implement
 * to be used as a JMS provider with JRun. 
 */
public abstract class JRunJMSAdapter extends ServicePartition implements JMSAdapter, JRunJMSAdapterMBean {

  protected String HomeDir;
  protected String ClassPath;
  protected String ConfigFileName;
  protected boolean StartupCleanup=false;

  /**
   * Set once init() has run; the setters are ignored afterwards
   */
  protected boolean bInitialized = false;


  // services unregistered by destoy()
  private ArrayList jmsAdapterServices;


  /////////////////////////////////////////////////////////////////////////
  // Bean getters and setters 
  /////////////////////////////////////////////////////////////////////////

  

  /**
   * Gets the name of jmsProvider adapter
   *
   * @return   name of the provider used so that JRun can display it in status
   * information.
   */
  public String getProviderName() {
    return "AbstractAdapter";
  }

  
  /**
   * Set the provider's home directory
   *
   * @param  homeDir  provider's home directory
   */
  public void setHomeDir(String homeDir){
    if(!bInitialized)
        HomeDir = homeDir;
  }

  /**
   * Get provider's home directory
   *
   * @return provider's home directory
   */
  public String getHomeDir(){
    return HomeDir;
  }

  /**
   * Set provider's class path
   *
   * @param  classPath provider's class path
   */
  public void setClassPath(String classPath){
    if(!bInitialized)
        ClassPath = classPath;
  }
 
 /**
   * Get provider's class path
   *
   * @return provider's class path
   */
  public String getClassPath(){
    return ClassPath;
  }

 /**
   * Get provider's configuration file name, falling back to the default
   *
   * @return provider's configuration file name
   */
  public String getConfigFileName() {
    // A null or empty name is replaced by the adapter default and stored, so later calls return
    // the default.
    if(ConfigFileName == null || ConfigFileName.equals("")) {
      ConfigFileName = getDefaultConfigFileName();
    }
    return ConfigFileName;
  }
  
  /**
   * Set provider's configuration file name
   *
   * @param  conFileName provider's configuration file name
   */
  public void setConfigFileName(String conFileName){
    if(!bInitialized)
        ConfigFileName = conFileName;
  }

  /**
   * Returns the default configuration file name used by the adapter.
   *
   * @return configuration file's name used by the adapter
   */
  public abstract String getDefaultConfigFileName();

  /**
   * Initialize the jms adapter
   */  
  public void init() throws Exception{
    // A failure in context creation or configuration loading is logged and printed but not
    // rethrown, so the adapter is still marked initialized and bound to JNDI.
    try {
      // Created before anything else so that destoy() can iterate it; calling destoy() before
      // init() throws a NullPointerException.
      jmsAdapterServices = new ArrayList();
      createJMSContext();
      loadAdapterConfiguration();
    }
    catch(Exception e) {
      getLogger().logError(RB.getString(this,"JRunJMSAdapter.InitializationFailure",
        (e.getMessage()+":"+e)));
      e.printStackTrace(System.err);
    }
    
    bInitialized = true;

    setBindToJNDI(true);
  }

  /**
   * Cleanup method for the adapter
   *
   */
  public void destoy() throws Exception{
    // Only ObjectName entries are unregistered; any other entry is logged as a warning and
    // skipped.
    Iterator iter = jmsAdapterServices.iterator();

    while(iter.hasNext()){
      ObjectName objName = null;
      Object o = null;
      o = iter.next();
      if (o instanceof ObjectName){
        objName = (ObjectName)o;
        //remove currentService
        removeService(objName);

      }
      else {
        getLogger().logWarning(RB.getString(this,"JRunJMSAdapter.UnknownObject",o)); 
      }
    }
  }

  /**
   * Add Service to the JRun server MBean server.
   *
   * @param  service service to be added
   * @param  name    Name of the service
   */
  public void addService(Object service, String name) throws Exception{

    // It would be better if there was an addService that was looking
    // for an MBean (an instanciated class serialized by an MBean structure
    // do we need to call MBeanFactory.createMBean(service.getClass().getName()); ?

    ObjectName objName = null;
    // In "DefaultDomain" no domain prefix is used; otherwise the domain name and a dot precede the
    // service name, as in "d.name".
    String domain = "";
    String _domainName = getDomainName();
    if ( "DefaultDomain".equals(_domainName) ){
      domain = "";
    }   
    else {
      domain = _domainName +".";
    }

    objName = new ObjectName(domain+getName(),"service",name);
    server.registerMBean(service, objName); 

    if(!(sortedServices.contains(objName))){
    // should an exception be raised is the service is already registered ?
    }

    // The name is added even when it is already in the list, so a second registration under the
    // same name leaves a duplicate entry.
    sortedServices.add(objName);

  }

  /**
   *  Remove an MBean with the given object name.
   *
   * @param  objName name of the service 
   */
  public void removeService(ObjectName objName) throws Exception {
    try {

      // Unregistration failure is only logged, and the name is removed from the tracked list
      // either way.
      server.unregisterMBean(objName);
    }
    catch(Exception e) {
      getLogger().logError(RB.getString(this,"JRunJMSAdapter.FailToUnregisterService",(objName+":"+e)));
    }
    jmsAdapterServices.remove(objName);
  }

  /**
   * Makes sure the "jrun:" context and its "jms_provider" subcontext exist, creating each one only
   * when the lookup reports it missing.
   */
  private void createJMSContext() throws JMSException {
    Context ctx = null;
    try {
        ctx = JndiSecurityHelper.getInitialContext(null);

        try {
            ctx = (Context)ctx.lookup("jrun:");
        }
        catch(NameNotFoundException nnf) {
            ctx = ctx.createSubcontext("jrun:");
        } 
        
        try {
            ctx = (Context)ctx.lookup("jms_provider");
        }
        catch(NameNotFoundException nnf) {
            ctx = ctx.createSubcontext("jms_provider");
        }
    }
    catch (NamingException ne) {
        getLogger().logError(ne.getMessage(),ne);
        throw new JMSException("CreateJMSContext.NamingException"+ne);
    }
  }

  /**
   * This method is used to retreive the Destination administered object for a specific Queue or Topic
   * name. 
   *
   *@return Administered Object (javax.jms.Destination)
   */
  public Destination getDestination(String name,String type) throws JMSException {
      Destination _dest = null;
      boolean _isQueue = false;
      Context   _ctx = null;     

      // Any type other than "javax.jms.Queue", in any case, is treated as a topic.
      _isQueue = "javax.jms.Queue".equalsIgnoreCase(type); 

      // Built without a context prefix because it is looked up relative to the "jms_provider"
      // context.
      String _defaultName = JMSAdminHelper.getDestJndiName(name, _isQueue, null);
      try {
          _ctx = JndiSecurityHelper.getInitialContext(null);
          _ctx = (Context) _ctx.lookup("jms_provider");
          
          if(_ctx != null) {
            _dest = (Destination) _ctx.lookup(_defaultName);
          }
      }
      catch (NamingException ne) {
          _dest = null;
      }

      return _dest;
  }   
  
  /**
   * This method is used to retreive the connection factory administered object for a specific protocol.
   *
   *@return Administered Object (javax.jms.ConnectionFactory)
   */
  public ConnectionFactory getConnectionFactory(String type,String transport) throws JMSException {
      ConnectionFactory _cf;
      String _cfName = null;
      Context   _ctx = null;
      int _type = -1;

      _cf   = null;

      // An unknown type throws a JMSException here before any lookup; a failed lookup or a null
      // factory name ends in the not-exists exception below.
      try {
        _type = JMSAdminHelper.getConnectionFactoryTypeAsInt(type);
        _cfName = getConnectionFactoryName(transport,_type);
        _ctx  = JndiSecurityHelper.getInitialContext(null);
        _ctx  = (Context) _ctx.lookup("jms_provider");

        if(_ctx != null){
          _cf = (ConnectionFactory) _ctx.lookup(_cfName);
        }
      }
      catch(NamingException ne) {
        _cf = null;
      }
      
      if(_cf == null){
        throw new JMSException(RB.getString(this,"JRunJMSAdapter.ConnectionFactoryNotExists",type,transport));
      }
      return _cf;   
  }
  
  /**
   * This method retourns a boolean that indicates if the destinations 
   * created by this adapter looses their contents on server startup. 
   *
   * return a boolean that indicates if the destinations 
   * created by this adapter looses their contents on server startup.  
   *
   */
  public boolean getStartupCleanup(){
      return StartupCleanup;
  }

  /**
   * Indicates the need for a cleanup on startup for the destination created by 
   * this adapter. 
   *
   * @param  bDoCleanup set to true if a cleanup is needed on destination, false 
   * otherwise.
   *
   */
  public void setStartupCleanup(boolean bDoCleanup){
      StartupCleanup = bDoCleanup;
  }

  /**
   * This method remove the destination from the JMS Provider.
   *
   *@param Destination name
   */
  public abstract void removeDestination(String name) throws JMSException;

  /**
   * This method is used to add a destination.
   *
   *@param name of the destination
   *@param type of the destination (javax.jms.Topic or javax.jms.Queue)
   *@param jndi binding name for the destination
   *@return Administered Object (javax.jms.Destination) 
   */
  public abstract Destination addDestination(String name,String type, String jndi) throws JMSException;


  /**
   * True if the JMS provider supports XA.
   *
   *@return XA Support
   */
  public abstract boolean hasXASupport(); 

  /**
   *  Returns the ConnectionFactory name for the passed in protocol and integer type. It is proprietary
   *  for each provider.
   *
   *@return Provider connection factory name
   */
  public abstract String getConnectionFactoryName(String transport,int type) throws JMSException;

  /**
   *  Load the provider configuration settings that control the connections factory
   *  administered object.
   *
   */
  public abstract void loadAdapterConfiguration() throws JMSException;

  /**
   *  Return the configuration of the provider. If no configuration overall configuration
   *  settings then null is returned.
   *
   *@return Configuration settings for the provider
   */
  public abstract Object getAdapterConfiguration();

  /**
   *  Return a String representation of the version of the provider.
   *
   * Returns the provider's version
   */
  public abstract String getProviderVersion();

}
