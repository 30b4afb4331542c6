package jrun.ejb;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;
import javax.transaction.TransactionManager;

import jrun.ejb.interceptors.InvokerInterceptor;
import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunSecurityManager;

import solberel.metrics.Metrics;
import solberel.metrics.MetricsConstants;
import solberel.persistence.PersistenceStore;
import solberel.util.EncContextUtil;
import solberel.util.RB;
import solberel.xml.MetaDataException;
import solberel.xml.PersistenceContext;

/**
 * This class provides core container functionality common to all EJB container types.
 */

public abstract class EJBContainer
  extends Container
  implements EJBContainerMBean, MetricsConstants
{
  /**
   * Name under which the container is exposed for management; it has the same value as
   * EJBContainerMBean.OBJECT_NAME.
   */
  public static final String OBJECT_NAME = "EJBContainer";

  public static final String LOCAL = "local/";

  protected InstancePool instancePool;

  protected PersistenceStore persistenceStore = null;

  protected InvokerInterceptor invoker;

  protected TransactionManager tm;

  protected JRunSecurityManager jsm;

  /**
   * Caches permission sets per Method. It is keyed by the Method only, and a null result is stored
   * too, because the lookup tests containsKey rather than the value.
   */
  private Map methodPermissionsCache = Collections.synchronizedMap(new HashMap());

  protected Map objectMethodMap;

  private String ejbModuleName;

  /**
   * Null unless metrics are enabled at init(). Every counter update below is then a no-op.
   */
  private Metrics metrics;
  /**
   * Each counter has a per-bean slot and a total slot. The total slots are looked up by name, so
   * all containers in the same Metrics share one aggregate.
   */
  private int activeIndex;
  private int passiveIndex;
  private int poolIndex;
  private int methodCountIndex;
  private int methodDurationIndex;
  private int totalActiveIndex;
  private int totalPassiveIndex;
  private int totalPoolIndex;
  private int totalMethodCountIndex;
  private int totalMethodDurationIndex;

  public Metrics getMetrics () {
    return this.metrics;
  }

  public void incrementActive () {
    if (this.metrics != null) {
      this.metrics.updateMetric (this.activeIndex, 1);
      this.metrics.updateMetric (this.totalActiveIndex, 1);
    }
  }

  public void decrementActive () {
    if (this.metrics != null) {
      this.metrics.updateMetric (this.activeIndex, -1);
      this.metrics.updateMetric (this.totalActiveIndex, -1);
    }
  }

  public void incrementPassive () {
    if (this.metrics != null) {
      this.metrics.updateMetric (this.passiveIndex, 1);
      this.metrics.updateMetric (this.totalPassiveIndex, 1);
    }
  }

  public void decrementPassive () {
    if (this.metrics != null) {
      // Passive is only decremented while above zero, so the per-bean and total passive counts
      // never go negative from this method.
      int passive = metrics.getMetric(this.passiveIndex);
      if (passive > 0) {
        this.metrics.updateMetric (this.passiveIndex, -1);
        this.metrics.updateMetric (this.totalPassiveIndex, -1);
      }
    }
  }

  public void incrementPool () {
    if (this.metrics != null) {
      this.metrics.updateMetric (this.poolIndex, 1);
      this.metrics.updateMetric (this.totalPoolIndex, 1);
    }
  }

  public void decrementPool () {
    if (this.metrics != null) {
      this.metrics.updateMetric (this.poolIndex, -1);
      this.metrics.updateMetric (this.totalPoolIndex, -1);
    }
  }

  public void incrementMethodCount() {
    if (this.metrics != null) {
      this.metrics.updateMetric (this.methodCountIndex, 1);
      this.metrics.updateMetric (this.totalMethodCountIndex, 1);
    }
  }

  /**
   * Unlike the counters, the duration is set rather than added, so both slots hold the last value
   * passed in.
   */
  public void updateMethodDuration (int duration) {
    if (this.metrics != null) {
      this.metrics.setMetric (this.methodDurationIndex, duration);
      this.metrics.setMetric (this.totalMethodDurationIndex, duration);
    }
  }

  /**
   * Set the EJB module the EJB belongs to.
   *
   * @param ejbModuleName  the EJB module the EJB belongs to.
   */
  public void setEJBModuleName(String ejbModuleName) {
    this.ejbModuleName = ejbModuleName;
  }

  /**
   * Get the name of the EJB module the EJB belongs to.
   *
   * @return the name of the EJB module the EJB belongs to.
   */
  public String getEJBModuleName() {
    return ejbModuleName;
  }

  public void setPersistenceStore(PersistenceStore persistenceStore) {
    this.persistenceStore = persistenceStore;
  }

  public PersistenceStore getPersistenceStore()  {
    return persistenceStore;
  }

  /**
   * Executes an object method.
   *
   * @param ejbInvocation an EJBInvocation object.
   * @return the value returned by the object method execution.
   * @exception Exception if an error occurs.
   */
  public Object invokeObjectMethod(EJBInvocation ejbInvocation)
    throws Exception {
    // Object methods enter at the head of the interceptor chain, not the invoker.
    return firstInterceptor.invokeObjectMethod(ejbInvocation);
  }

  /**
   * Set the EJB instance pool.
   *
   * @param instancePool an instance pool.
   */
  public void setInstancePool(InstancePool instancePool) {
    // Null is rejected so that instancePool never becomes null through this setter.
    if (instancePool == null) {
      throw new IllegalArgumentException("Null instance pool");
    }
    this.instancePool = instancePool;
  }

  /**
   * Get the EJB instance pool.
   *
   * @return the EJB instance pool.
   */
  public InstancePool getInstancePool() {
    return instancePool;
  }

  /**
   * Get the object/method map.
   *
   * @return the object/method map.
   */
  public Map getObjectMethodMap() {
    return objectMethodMap;
  }

  /**
   * Set the transaction manager.
   *
   * @param tm a transaction manager.
   */
  public void setTransactionManager(TransactionManager tm) {
    this.tm = tm;
  }

  /**
   * Get the transaction manager.
   *
   * @return the transaction manager.
   */
  public TransactionManager getTransactionManager() {
    return tm;
  }

  /**
   * Set the security manager.
   *
   * @param sm a security manager.
   */
  public void setSecurityManager(JRunSecurityManager sm) {
    this.jsm= sm;
  }

  /**
   * Get the security manager.
   *
   * @return the security manager.
   */
  public JRunSecurityManager getSecurityManager() {
    return jsm;
  }

  /**
   * Set the meta-data which describes the EJB deployed in the
   * container.
   *
   * @param ejbMetaData the meta-data which describes the EJB
   * deployed in the container.
   */
  public void setEJBMetaData(EJBMetaData ejbMetaData) {
    setJ2EEMetaData(ejbMetaData);
  }

  /**
   * Get the meta-data which describes the EJB deployed in the
   * container.
   *
   * @return the meta-data which describes the EJB deployed in
   * the container.
   */
  public EJBMetaData getEJBMetaData() {
    return (EJBMetaData)getJ2EEMetaData();
  }

  /**
   * Gets the EJB description.
   *
   * @return the EJB description.
   */
  public String getDescription() {
    return getEJBMetaData().getDescription();
  }

  /**
   * Gets the EJB display name.
   *
   * @return the EJB display name.
   */
  public String getDisplayName() {
    String display_name = getEJBMetaData().getDisplayName();

    // Falls back to the container name when the descriptor gives no display name.
    if (display_name == null)
      display_name = getName();

    return display_name;
  }

  /**
   * Sets the EJB jndi name.
   *
   * @param jndiName the EJB jndi name.
   */
  public void setJNDIName(String jndiName) {
    // The cast assumes the product-specific metadata attached to this bean is the EJB variant.
    jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData =
      (jrun.ejb.metadata.jrun.EJBMetaData)getEJBMetaData().getJRunMetaData();

    jrunEJBMetaData.setJNDIName(jndiName);
  }

  /**
   * Gets the EJB jndi name.
   *
   * @return the EJB jndi name.
   */
  public String getJNDIName () {
    jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData =
      (jrun.ejb.metadata.jrun.EJBMetaData)getEJBMetaData().getJRunMetaData();

    return jrunEJBMetaData.getJNDIName();
  }

  public Set getMethodPermissions(Method m, boolean _remote) {
    Set permissions = null;

    // The first call for a Method computes the permissions and stores them; later calls return the
    // stored set whatever the _remote flag is.
    if (methodPermissionsCache.containsKey(m)) {
      permissions = (Set)methodPermissionsCache.get(m);
    }
    else {
      // Message-driven beans are always resolved as non-remote.
      if (this instanceof MessageDrivenContainer) _remote = false;
      permissions =  getEJBMetaData().getMethodPermissions(m.getName(),
        m.getParameterTypes(), _remote);
      methodPermissionsCache.put(m, permissions);
    }
    return permissions;
  }

  /**
   * Get the EJB bean class.
   *
   * @return the EJB bean class.
   */
  public Class getBeanClass() {
    return getEJBMetaData().getBeanClass();
  }


  /**
   * isIdentical(EJBObject) determine if two references point to the same instance.
   *
   * @return true or false, or null if the check failed
   */
  public Object isIdentical(EJBInvocation ejbInvocation) {
    Object result = null;
    try {
      // The compared reference is the first argument and must be a dynamic proxy whose handler is
      // a ClientInvocationHandlerImpl. Otherwise the exception is logged and null is returned.
      Object proxy = ejbInvocation.getArgs()[0];
      ClientInvocationHandlerImpl clientHandler = (ClientInvocationHandlerImpl)
        Proxy.getInvocationHandler(proxy);

      // Two references without an ID match only when the proxy was created for this container,
      // judged by subsystem name. References with IDs match when the IDs are equal.
      if (ejbInvocation.getID() == null && clientHandler.getID() == null &&
        clientHandler.getSubsystem().equals(getName()))
        result = Boolean.TRUE;
      else if (ejbInvocation.getID() != null &&
        ejbInvocation.getID().equals(clientHandler.getID()))
        result = Boolean.TRUE;
      else
        result = Boolean.FALSE;
    }catch(Exception exception) {
      getLogger().logError(exception);
    }

    return result;
  }

  /**
   * Gets EJBHome.
   *
   * @param ejbInvocation an EJBInvocation object.
   * @return the EJBHome.
   */
  public abstract Object getEJBHome(EJBInvocation ejbInvocation);

  /**
   * Gets EJBLocalHome.
   *
   * @param ejbInvocation an EJBInvocation object.
   * @return the EJBLocalHome.
   */
  public abstract Object getEJBLocalHome(EJBInvocation ejbInvocation);

  /**
   * Creates a Handle to an EJB instance.
   *
   * @param ejbInvocation an EJBInvocation object.
   * @return the handle.
   */
  public abstract Object getHandle(EJBInvocation ejbInvocation);

  /**
   * Initializes the container instance.
   *
   * @exception Exception if an error occurs.
   */
  public void init() throws Exception {
    updateStatus(1);
    // Metric names embed the EJB name. For a bean named Cart, this gives ejb.Cart.active,
    // ejb.Cart.pool, and so on.
    if (getLogger().isMetricsEnabled()) {
      metrics = createMetrics();
      String ejbName = getEJBMetaData().getEJBName();
      activeIndex =
        metrics.createMetric("ejb." + ejbName + "." + "active");
      passiveIndex =
        metrics.createMetric("ejb." + ejbName + "." + "passive");
      poolIndex =
        metrics.createMetric("ejb." + ejbName + "." + "pool");
      methodCountIndex =
        metrics.createMetric("ejb." + ejbName + "." + "methodCount",
          true);
      methodDurationIndex =
        metrics.createMetric("ejb." + ejbName + "." + "methodDuration",
          true);
      // findMetric returns -1 when the name is absent. Only the first container to initialise
      // creates each shared total.
      totalActiveIndex =
        metrics.findMetric("ejb.active");
      if (totalActiveIndex == -1) {
        totalActiveIndex =
          metrics.createMetric("ejb.active");
      }
      totalPassiveIndex =
        metrics.findMetric("ejb.passive");
      if (totalPassiveIndex == -1) {
        totalPassiveIndex =
          metrics.createMetric("ejb.passive");
      }
      totalPoolIndex =
        metrics.findMetric("ejb.pool");
      if (totalPoolIndex == -1) {
        totalPoolIndex =
          metrics.createMetric("ejb.pool");
      }
      totalMethodCountIndex =
        metrics.findMetric("ejb.methodCount");
      if (totalMethodCountIndex == -1) {
        totalMethodCountIndex =
          metrics.createMetric("ejb.methodCount", true);
      }
      totalMethodDurationIndex =
        metrics.findMetric("ejb.methodDuration");
      if (totalMethodDurationIndex == -1) {
        totalMethodDurationIndex =
          metrics.createMetric("ejb.methodDuration", true);
      }
    }

    EJBMetaData ejbMetaData = getEJBMetaData();
    // Local references are resolved before remote ones, and both before the env entries are bound.
    resolveEJBLinks(ejbMetaData.getEJBLocalRefs());
    resolveEJBLinks(ejbMetaData.getEJBRefs());
    //bind ejb's env-entries in the server ENC context
    EncContextUtil.initializeServerENC(JndiSecurityHelper.getInitialContext(null),
      ejbMetaData, getLogger());
    // A persistence store failure is logged and does not abort init().
    try {
      if (persistenceStore != null)
        persistenceStore.init();
    } catch(Exception exception) {
      getLogger().logError(exception.getMessage(), exception);
    }
  }

   /**
   * Starts the container instance.
   *
   * @exception Exception if an error occurs.
   */
  public void start() throws Exception {
    updateStatus(3);
  }

  /**
   * Stops the container instance.
   *
   * @exception Exception if an error occurs.
   */
  public void stop() throws Exception {
    updateStatus(5);
  }

  /**
   * destroy the container instance.
   *
   * @exception Exception if an error occurs.
   */
  public void destroy() throws Exception {
    // The finally block unregisters the MBean even when the store fails to close. In that case the
    // exception propagates and updateStatus(0) is not reached.
    try {
      if(persistenceStore != null)
        persistenceStore.destroy();
    } finally {
      if (getLogger().isInfoEnabled()) {
        getLogger().logInfo (RB.getString (this, "EJBContainer.Unregistering", getEJBMetaData().getEJBName ()));
      }
      // The name has the form domain:service=containerName and must match the name used at
      // registration.
      server.unregisterMBean(new ObjectName(getDomainName() + ":service=" + getName()));
    }
    updateStatus(0);
  }

  /**
   * Initializes interceptors.
   *
   * @exception Exception if an error occurs.
   */
  public void initInterceptors() throws Exception {
    // Init, start and stop all walk from the first interceptor forward. An exception stops the
    // walk, leaving later interceptors untouched.
    Interceptor interceptor = firstInterceptor;
    while(interceptor != null) {
      interceptor.init();
      interceptor = interceptor.getNext();
    }
  }

  /**
   * Starts interceptors.
   *
   * @exception Exception if an error occurs.
   */
  public void startInterceptors() throws Exception {
    Interceptor interceptor = firstInterceptor;
    while(interceptor != null) {
      interceptor.start();
      interceptor = interceptor.getNext();
    }
  }

  /**
   * Stops interceptors.
   *
   * @exception Exception if an error occurs.
   */
  public void stopInterceptors() throws Exception {
    Interceptor interceptor = firstInterceptor;
    while(interceptor != null) {
      interceptor.stop();
      interceptor = interceptor.getNext();
    }
  }

  /**
   * Destroys interceptors.
   *
   * @exception Exception if an error occurs.
   */
  public void destroyInterceptors() throws Exception {
    Interceptor interceptor = firstInterceptor;
    Interceptor next;
    while(interceptor != null) {
      // The next link is read before removal, so the walk does not depend on the chain links after
      // removeInterceptor.
      next = interceptor.getNext();
      interceptor.destroy();
      removeInterceptor(interceptor);
      interceptor = next;
    }
  }

  /*
   * Creates the invoker interceptor for this container.
   *
   * @return the interceptor.
   */
  public Interceptor createInvokerInterceptor() {
    return new InvokerInterceptor(this);
  }

  public void persistEJBXML() throws RemoteException {
    EJBJarMetaData ejbJarMetaData = getEJBMetaData().getEJBJarMetaData();
    PersistenceContext persistence = ejbJarMetaData.getPersistenceContext();

    // Without a persistence context nothing can be written, which is reported as a RemoteException
    // for the management client.
    if(persistence == null)
      throw new RemoteException(RB.getString(this,
        "EJBContainer.CouldNotPersistEJBXML"));
    else{
      try {
        persistence.persist();
      }catch(MetaDataException mde) {
        // Only the root cause's message is carried, because the MBean interface declares
        // RemoteException only.
        throw new RemoteException(mde.getRootCause().getLocalizedMessage());
      }catch(Exception e) {
        throw new
          RemoteException(e.getLocalizedMessage());
      }
    }
  }

  public void persistJRunEJBXML() throws RemoteException {
    EJBJarMetaData ejbJarMetaData = getEJBMetaData().getEJBJarMetaData();
    JRunEJBJarMetaData jrunEJBJarMetaData =
      ejbJarMetaData.getJRunEJBJarMetaData();

    PersistenceContext persistence = jrunEJBJarMetaData.getPersistenceContext();

    if(persistence == null)
      throw new RemoteException(RB.getString(this,
        "EJBContainer.CouldNotPersistJRunEJBXML"));
    else{
      try {
        persistence.persist();
      }catch(MetaDataException mde) {
        // Same mapping as persistEJBXML, applied to the product-specific descriptor.
        throw new RemoteException(mde.getRootCause().getLocalizedMessage());
      }catch(Exception e) {
        throw new
          RemoteException(e.getLocalizedMessage());
      }
    }
  }
}
