package jrun.connector;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;

import jrun.connector.metadata.ConfigPropertyMetaData;
import jrun.connector.metadata.ManagedconnectionfactoryInstanceMetaData;
import jrun.connector.metadata.ResourceadapterMetaData;
import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModule;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityManager;

import solberel.kernel.ServiceException;
import solberel.util.ContextUtil;
import solberel.util.JRunURLClassLoader;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * <P> This class represents a connector in the JRun server. The connector
 * implements the J2EEConnectorMBean interface, which is the interface to the
 * M-Beans that represent connectors. </p>
 */
public final class J2EEConnector extends J2EEModule implements J2EEConnectorMBean
{
  /**
   * connection Manager Implementation
   */
  protected ConnectionManagerImpl connManager = null;
  /**
   * the applications transaction manager.
   */
  protected transient TransactionManager tm = null;
  /**
   * Security Manager.
   */
  protected JRunSecurityManager jsm = null;
  /**
   * Connector Description.
   */
  protected String description;
  /**
   * connector's display name.
   */
  protected String displayName;
  /**
   * connectors base JNDI name
   */
  protected String jndiName = null;
  /**
   * meta data associated with this connector
   */
  private ResourceadapterMetaData resourceAdapterMetaData;

  /**
   * URL the connector was deployed from
   */
  protected URL deployedURL;

  /**
   * Connection factory created on first createConnectionFactory call and returned unchanged
   * afterwards, whatever jndiName later calls pass.
   */
  Object cf = null;

  protected URL[] nestedURLs;

  /**
   * this constructor is used when the connector is deployed at runtime.
   */
  public J2EEConnector(URL url, String displayName, String description, ResourceadapterMetaData resourceAdapterMetaData,
                       String jndiName, URL[] nestedURLs) throws DeploymentException
  {
    try
    {
      this.displayName = displayName;
      this.description = description;
      this.resourceAdapterMetaData = resourceAdapterMetaData;
      this.jndiName = jndiName;
      this.deployedURL = url;
      this.nestedURLs = nestedURLs;
    }
    catch (Exception e)
    {
      getLogger().logError(RB.getString(J2EEConnector.class, "J2EEConnector.errorConstructingJ2EEConnector", url));
      throw new DeploymentException(e);
    }
  }

  // MODULE IMPLEMENTATION

  /**
   * <P> Method to get the name used by the connector; just returns the
   * JNDI name. </p>
   */
  @Override
  public String getName()
  {
    return jndiName;
  }

  /**
   * <P> Initializes the connector. </p>
   */
  @Override
  public void init() throws Exception
  {
    // Status codes used here: 1 initialising, 2 starting, 3 started, 4 stopping, 5 stopped, 0
    // destroyed.
    updateStatus(1);

    try
    {
      // Both managers must be fetched in init, before createConnectionFactory copies them into the
      // connection manager; otherwise it would get nulls.
      tm = getTransactionManager();
      jsm = getSecurityManager();

      /* bind Ourself into the jndi tree under the "global" name */

      /* the jndiname this connector will be rebound to */
      Context localCx = JndiSecurityHelper.getInitialContext(null);
      // The connector binds itself under jrun:service/J2EEConnectorFactory/<jndi name>; a failure
      // to bind is only logged, while a missing transaction or security service fails the init.
      localCx = (Context) localCx.lookup("jrun:service");
      String jndiNameString = "J2EEConnectorFactory/" + getName();
      ContextUtil.rebind(localCx, jndiNameString, this);
      getLogger().logDebug(RB.getString(J2EEConnector.class, "J2EEConnector.connectorFactoryBinding", jndiNameString));
    }
    catch (NamingException e)
    {
      getLogger().logError(RB.getString(J2EEConnector.class, "J2EEConnector.errorBindingConnectorFactory", e));
    }
  }

  /**
   * <P> Method to start a connector; binds a reference to the connection
   * factory into the JNDI tree. </p>
   */
  @Override
  public void start() throws Exception
  {
    updateStatus(2);

    if (Trace.jca)
    {
      Trace.trace("J2EEConnector.start: connection factory impl class = "
          + resourceAdapterMetaData.getConnectionFactoryImplClass());
    }
    // The reference names the connection factory class and carries the display name as address
    // type with the JNDI name as content; J2EEConnectorObjectFactory resolves it on lookup.
    Reference ref = new Reference(resourceAdapterMetaData
        .getConnectionFactoryImplClass(), new StringRefAddr(displayName,
        getName()), "jrun.connector.J2EEConnectorObjectFactory", null);

    Context ctx = JndiSecurityHelper.getInitialContext(null);
    try
    {
      ContextUtil.rebind(ctx, getName(), ref);
      getLogger().logInfo(RB.getString(J2EEConnector.class, "J2EEConnector.connectionFactoryBinding", getName()));
    }
    catch (Exception e)
    {
      // The original exception is reduced to its message, so its stack trace is not carried into
      // the rethrown exception.
      throw new Exception(RB.getString(J2EEConnector.class, "J2EEConnector.errorBindingConnectionFactory", getName(), e.getMessage()));
    }

    updateStatus(3);
  }

  /**
   * <p>Method to stop a connector.</p>
   */
  @Override
  public void stop() throws Exception
  {
    updateStatus(4);

    updateStatus(5);
  }

  /**
   * This method unregisters the connector's MBean.
   * @exception Exception 
   */
  @Override
  public void destroy() throws Exception
  {
    // unregister user mbean
    server.unregisterMBean(new ObjectName(getDomainName(), "service", getName()));

    updateStatus(0);
  }

  /**
   * Create ConnectionFactory Object that gets bound to JNDI tree.
   * 
   * @param jndiName
   *          Name specified in deployment descriptor
   */
  public Object createConnectionFactory(String jndiName) throws Exception
  {
    if (cf != null) {
      return cf;
    }

    // A new class loader over the nested archives, parented by the caller's context loader, so
    // adapter classes load from the deployed connector.
    ClassLoader connLoader = new JRunURLClassLoader(nestedURLs, Thread.currentThread().getContextClassLoader());

    // Create Managed Connection Factory class
    Class mcfClass =
        Class.forName(resourceAdapterMetaData
            .getManagedconnectionfactoryClass(), false, connLoader);
    ManagedConnectionFactory mcf =
        (ManagedConnectionFactory) mcfClass.newInstance();

    // do all config props at adapter level
    setConfigProperties(mcf, resourceAdapterMetaData.getConfigProperties());

    // do all config props at instance level
    ManagedconnectionfactoryInstanceMetaData
        managedconnectionfactoryInstanceMetaData =
        resourceAdapterMetaData
            .getManagedConnectionFactoryInstanceMetaData(jndiName);
    // Instance-level properties are applied after adapter-level ones, so on a name clash the
    // instance value wins; the default instance keeps adapter values only.
    if (!managedconnectionfactoryInstanceMetaData.isDefaultInstance())
    {
      setConfigProperties(mcf,
          managedconnectionfactoryInstanceMetaData.getConfigProperties());
    }

    // create ConnectionManager at instance level
    connManager =
        new ConnectionManagerImpl(mcf, resourceAdapterMetaData,
            managedconnectionfactoryInstanceMetaData, getLogger());

    // set references to various managers
    connManager.setTransactionManager(tm);
    // Set before the connection factory is created, since the adapter may use the manager at once.
    connManager.setSecurityManager(jsm);

    // Create the ConnectionFactory Object for this jndiname
    cf = mcf.createConnectionFactory(connManager);

    return cf;
  }

  /**
   * Method setConfigProperties.
   * @param mcf
   * @param iter
   */
  private void setConfigProperties(ManagedConnectionFactory mcf, Iterator iter)
      throws Exception
  {
    while (iter.hasNext())
    {
      ConfigPropertyMetaData cfgMetaData = (ConfigPropertyMetaData) iter.next();
      String propName = cfgMetaData.getPropName();
      String propType = cfgMetaData.getPropType();
      String propValue = cfgMetaData.getPropValue();

      // Builds the bean setter name, e.g. property "serverName" gives "setServerName"; an empty
      // property name would throw here.
      String setMeth =
          "set" + propName.substring(0, 1).toUpperCase()
              + propName.substring(1);
      // The setter must take the exact declared wrapper type, e.g. java.lang.Integer; a primitive
      // int parameter is not found.
      Method meth =
          mcf.getClass().getMethod(setMeth,
              new Class[] { Class.forName(propType) });
      meth.invoke(mcf, new Object[] { getObjectFromString(propValue, Class
          .forName(propType)) });
    }
  }

  /**
   * This method returns the Transaction Manager instance
   */
  private final TransactionManager getTransactionManager() throws Exception
  {
    TransactionManager result = null;

    ObjectInstance objectInstance = findObjectInstance(
        "JRunTransactionService", true);

    Integer ready = (Integer) invokeMethod(objectInstance.getObjectName(),
        "getStatus", null, null);
    // The transaction service must report status 3 (started); otherwise deployment stops with a
    // ServiceException.
    if (ready.intValue() != 3)
    {
      throw new ServiceException(RB.getString(this, "J2EEConnector.serviceNotStarted", "Transaction Manager"));
    }

    result = (TransactionManager) invokeMethod(objectInstance.getObjectName(), "getTransactionManager", new Object[0],
        new String[0]);

    return result;
  }

  /**
   * Returns our security manager
   * @return the security manager, or null if the lookup returned none
   * @throws DeploymentException
   */
  private final JRunSecurityManager getSecurityManager() throws DeploymentException
  {
    JRunSecurityManager result = null;

    try
    {
      ObjectInstance objectInstance = findObjectInstance("JRunSecurityManager", true);
      result = (JRunSecurityManager) invokeMethod(objectInstance.getObjectName(), "getJRunSecurityManager", null, null);

      // A null security manager is logged but still returned, so later code may see null.
      if (result == null)
      {
        getLogger().logError(RB.getString(this, "J2EEConnector.lookupFailed", "JRunSecurityManager", deployedURL));
      }
    }
    catch (Exception e)
    {
      throw new DeploymentException(e.getMessage(), e);
    }

    return result;
  }

  /**
   * Method getDescription.
   * @return description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Method getObjectFromString.
   * @param String string
   * @param Class type
   * @return Object - object from string of specified type
   * @throws IllegalArgumentException -
   *           exception if create fails
   */
  public static Object getObjectFromString(String string, Class type)
  {
    if (string != null)
    {
      // An empty string yields null for every type except String, where it is returned as is; a
      // null string always yields null.
      if (!"".equals(string) || type.equals(String.class) == true)
      {
        try
        {
          if (Boolean.class.equals(type) == true)
          {
            return new Boolean(string);
          }
          else if (String.class.equals(type) == true)
          {
            return string;
          }
          else if (Integer.class.equals(type) == true)
          {
            return new Integer(string);
          }
          else if (Double.class.equals(type) == true)
          {
            return new Double(string);
          }
          else if (Float.class.equals(type) == true)
          {
            return new Float(string);
          }
          else if (Short.class.equals(type) == true)
          {
            return new Short(string);
          }
          else if (Byte.class.equals(type) == true)
          {
            return new Byte(string);
          }
          else if (Long.class.equals(type) == true)
          {
            return new Long(string);
          }
        }
        catch (Throwable t)
        {
          // Parse failures, e.g. "abc" for Integer, surface as IllegalArgumentException with the
          // parser's message.
          throw new IllegalArgumentException(t.getMessage());
        }
        // Reached only for types outside the listed wrappers and String.
        throw new IllegalArgumentException(RB.getString(J2EEConnector.class, "J2EEConnector.illegalPropertyType", type));
      }
    }

    return null;
  }

}
