package jrun.ejb;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.cache.StatefulSessionInstanceCache;
import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.persistence.StatefulPersistentObject;
import jrun.ejb.persistence.StatefulSessionPersistenceManager;
import jrun.ejb.portable.JRunEJBMetaData;

import solberel.persistence.PersistentObject;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * An EJB container that has stateful session bean semantics.
 */
public class StatefulSessionContainer extends ClientInvokableContainer {
  
  /**
   * Holds active stateful instances by ID; passivated instances live in the persistence manager.
   */
  private InstanceCache instanceCache;
  private StatefulSessionPersistenceManager statefulSessionPersistenceManager =
  new StatefulSessionPersistenceManager(this);
  
  /**
   * This is the activation stats identifier for the timeouts metric.
   * It increments the  timeouts metric whenever this bean times out.
   */
  private int timeoutIndex;
  
  /**
   * This is the activation stats identifier for the timeouts metric.
   * It increments the  timeouts metric whenever a bean times out.
   */
  private int totalTimeoutIndex;
  
  /**
   * This starts the container initialization process.  
   */
  public void init() throws Exception {
        // The bean's class loader is set as the thread context loader for the whole of init and is
        // always restored in finally.
        ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        try {
      Thread.currentThread().setContextClassLoader(getClassLoader());

      // Let the super do it's stuff
      super.init();  
      
      // Grab the metadata for further configuration below.
                SessionMetaData sessionMetaData = (SessionMetaData)getEJBMetaData();
      
      // Activation Stats
      if (getMetrics() != null) {
        timeoutIndex = getMetrics().createMetric("ejb." + sessionMetaData.getEJBName()+ "." + "timeouts");
        // The per-bean metric is always created, but the total metric is shared by all containers,
        // so it is looked up first and created only when it is missing (-1).
        totalTimeoutIndex = getMetrics().findMetric("ejb.timeouts");
        if (totalTimeoutIndex == -1) {
          totalTimeoutIndex = getMetrics().createMetric("ejb.timeouts");
        }
      }
      
      // Set up the pool. Just use a simple in memory pool.
      instancePool = new SimpleInstancePool(this);
      // The pool must exist before the cache is built, because the cache is handed this pool.
      instancePool.setMaxSize(sessionMetaData.getMaxInstancePoolSize());
      instancePool.setMinSize(sessionMetaData.getMinInstancePoolSize());
      
      // Set up the cache using the default persistence manager
      int maxCacheSize = 
        ((jrun.ejb.metadata.jrun.SessionMetaData)sessionMetaData.getJRunMetaData()).getCacheSize();
      instanceCache = new StatefulSessionInstanceCache(
          instancePool, statefulSessionPersistenceManager, maxCacheSize);
      
      initInterceptors();
        } finally {
      Thread.currentThread().setContextClassLoader(originalLoader);
    }
  }
  
  /**
   * This starts the container start process.  
   */
  public void start() throws Exception {
    // Set context classloader
        ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
      super.start();
      startInterceptors();
        } finally {
            Thread.currentThread().setContextClassLoader(origLoader);
        }
    }
  
  /**
   * This stops the container.  
   */
    public void stop() throws Exception {
    // Set context classloader
        ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
      super.stop();
      stopInterceptors();
        } finally {
            Thread.currentThread().setContextClassLoader(origLoader);
        }
    }
  
  /**
   * This destroys the container  
   */
  public void destroy() throws Exception {
    // Set context classloader
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
      super.destroy();
      destroyInterceptors();
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
  }
  
  /**
   * Maps the home interface methods to our routing methods on the Container
   * so that they may be interposed on with Intereceptors. This is overridden
   * to support our extraneous set of home methods.
   */
    protected void mapHomeMethods(Method methods[]) throws NoSuchMethodException {
    // Each home method is routed by name: every create* variant goes to createHome. Methods
    // inherited from javax.ejb.EJBHome are left unmapped without an error.
    try {        
      Class args[] = { EJBInvocation.class };
      for (int i = 0; i < methods.length; i++) {

        String methodName = methods[i].getName();
        // A failure to map one method is logged and the loop goes on, so the other methods still
        // get mapped.
        try {
            // create - home method
          if (methodName.startsWith("create")){
                homeMethodMap.put(methods[i], getClass().getMethod("createHome", args));
              // getEJBMetaData - container method
              } else if (methodName.equals("getEJBMetaData")) {
                homeMethodMap.put(methods[i], getClass().getMethod("getEJBMetaDataHome", args));                    
              // getHomeHandle - container method
              } else if (methodName.equals("getHomeHandle")) {
                homeMethodMap.put(methods[i], getClass().getMethod("getHomeHandleHome", args));        
              // remove - home method
              } else if (methodName.equals("remove")) {
                homeMethodMap.put(methods[i], getClass().getMethod("removeHome", args));        
              // remove inherited EJBHome methods - no interception
              } else if (!methods[i].getDeclaringClass().getName().equals("javax.ejb.EJBHome")) {
                getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped", 
                                                                    methodName));
              }        
        } catch (NoSuchMethodException e) {
          getLogger().logError(RB.getString(this, "Container.HomeMethodNotMapped", 
                                                                    methodName));
            } catch (NoClassDefFoundError e) {
          getLogger().logError(RB.getString(this, "Container.DependentClassNotFound", 
                                                                    methodName));
        }
      }
      if (Trace.ejb) {
        Trace.trace("Set Home Method Map in StatefulSessionContainer");
      }
    } catch (Exception e) {
      getLogger().logError(e.getMessage(), e);
        }
  }
  
  /**
   * Maps EJBObject/EJBLocalObject methods to interposition routing points 
   * inside the container so that they may be intercepted.
   */
  protected void mapObjectMethods(Method methods[]) {
    Class args[] = { EJBInvocation.class };
    for (int i = 0; i < methods.length; i++) {
      String methodName = methods[i].getName();
      try {
                String declaringClass = methods[i].getDeclaringClass().getName();
                // Standard EJBObject and EJBLocalObject methods go to the container method of the
                // same name; business methods go to the bean method with the same signature.
                if (declaringClass.equals("javax.ejb.EJBObject") || 
                        declaringClass.equals("javax.ejb.EJBLocalObject")) {
                    // In this case, route it up to the right method in the container.

                    objectMethodMap.put(methods[i], getClass().getMethod(methodName, args));
          
                } else {
                    // Otherwise, just map it to the bean
          objectMethodMap.put(methods[i], getBeanClass().getMethod(
                                                                                        methodName, methods[i].getParameterTypes()));
                }
      } catch (NoSuchMethodException e) {
        getLogger().logError(RB.getString(this, "Container.ObjectMethodNotMapped", 
                                                                    methodName));
        } catch (NoClassDefFoundError e) {
        getLogger().logError(RB.getString(this, "Container.DependentClassNotFound", 
                                                                    methodName));
      }
    }
  }
      
  /**
   * Returns metadata for this Home.
   */
  public EJBMetaData getEJBMetaDataHome(EJBInvocation inv) throws RemoteException {
    JRunEJBMetaData ree = null;

    // Both branches cast the home proxy to EJBHome; the local branch casts ejbLocalHomeProxy.
    if (inv.isLocal()) 
          ree = 
            new JRunEJBMetaData((EJBHome)ejbLocalHomeProxy, 
                                false, 
                                getHomeClass(), 
                                getRemoteClass());
        else 
          ree = 
            new JRunEJBMetaData((EJBHome)ejbHomeProxy, 
                                false, 
                                getHomeClass(), 
                                getRemoteClass());
    return ree;
    }
   
  public InstanceCache getInstanceCache() {
        return instanceCache;
  }

  /**
   * Replacing the cache does not rewire the persistence manager;
   * setStatefulSessionPersistenceManager assumes the cache is a StatefulSessionInstanceCache.
   */
  public void setInstanceCache(InstanceCache instancCache) {
        this.instanceCache = instancCache;
  }
      
  public StatefulSessionPersistenceManager getStatefulSessionPersistenceManager() {
    return this.statefulSessionPersistenceManager;
  }
  
  public void setStatefulSessionPersistenceManager(StatefulSessionPersistenceManager pm) {
    this.statefulSessionPersistenceManager = pm;
    ((StatefulSessionInstanceCache)instanceCache).setStatefulSessionPersistenceManager(this.statefulSessionPersistenceManager);
  }
      
  /**
   * This method implements the routing point for Intereception upon
   * home interface methods relating to <b>create</> semantics as they
   * can be co-mingled with other home interface methods.
   */
  public Object createHome(EJBInvocation inv) throws Exception {
    // The active count is raised before the instance is created, and it is not rolled back if a
    // later step throws.
    this.incrementActive();
      
    // Get a ready-to-go instance.
    Instance instance = StatefulSessionInstanceFactory.createInstance(inv, this);

    // Create an arbitrary unique OID.
    Object oid = new ID();
    // The ID must be set before the instance goes into the cache and the persistence manager, and
    // before the timeout is scheduled, since all of them key on it.
    instance.setID(oid);

    instanceCache.insert(oid, instance);
    
    // Put this initial state in the pm.
    statefulSessionPersistenceManager.insert(instance);
    
    // Create the timeout.
    scheduleTimeout((SessionInstance)instance);

    // generate the proper client invokable view, actually a proxy.
    Object value = EJBProxyFactory.createInstanceProxy(this, oid, inv.getSecurityID(), inv.isLocal());

    // Let new instance know about home 
    SessionInstanceContext sessionInstanceContext = (SessionInstanceContext) 
        instance.getInstanceContext();
    SessionMetaData session = (SessionMetaData)getEJBMetaData();   
    // The context gets both remote and local views where supported; the proxy that matches the
    // caller is reused and the other one is created, pointing back at this container.
    if (session.isRemoteInterfacesSupported()) {
        sessionInstanceContext.setEJBHome((EJBHome)ejbHomeProxy);
        if (inv.isLocal()) {
            // Creates a remote object for calling back into
            // the this very container from the local object.
            Object obj = 
                EJBProxyFactory.createInstanceProxy(
                    this, oid, inv.getSecurityID(), false);
             
            sessionInstanceContext.setEJBObject((EJBObject)obj);

          } else {
              sessionInstanceContext.setEJBObject((EJBObject)value);
          }
      }
    if (session.isLocalInterfacesSupported()) {
        sessionInstanceContext.setEJBLocalHome((EJBLocalHome)ejbLocalHomeProxy);
        if (!inv.isLocal()) {
            // Creates a local object for calling back into
            // the this very container from the remote object.
            Object obj = EJBProxyFactory.createInstanceProxy(
                    this, oid, inv.getSecurityID(), true); 
                  
            sessionInstanceContext.setEJBLocalObject((EJBLocalObject)obj);
          } else {
              sessionInstanceContext.setEJBLocalObject((EJBLocalObject)value);
          }
      }
    // The instance is marked in use only once its context is fully wired.
    instance.setInUse(true);
    return value;
  }

  /**
   * This pimps the behavior of EJBObject.getPrimaryKey.
   * Session beans have no primary key, so this always throws.
   */
  public Object getPrimaryKey(EJBInvocation inv) throws Throwable {
    // Local callers get an EJBException and remote callers a RemoteException, in line with their
    // interface contracts.
    String text = RB.getString(this, "SessionContainer.NoPrimaryKey");
    if (inv.isLocal()) {
      throw new EJBException(text);
    } else {
      throw new RemoteException(text);
    }
  }
  
  /**
   * This pimps the behavior for EJBObject.remove.
   */
  public void remove(EJBInvocation inv) throws RemoteException, RemoveException {
    // Find the instance that is in question.
    Instance instance = inv.getInstance();
    
    // Stop its timeout.
    unscheduleTimeout((SessionInstance)instance);
    
    // The timeout is cancelled and the state dropped from the cache and the persistence manager
    // before ejbRemove runs, so the instance cannot be reached again even if ejbRemove throws.
    instanceCache.remove(instance.getID());
    statefulSessionPersistenceManager.remove(instance.getID());
           
    // Get the bean in question.
    SessionBean bean = (SessionBean)instance.getEnterpriseBean();
    byte originalTransactionAttribute = getEJBMetaData().getMethodTransactionType("ejbRemove", new Class[0], true);
    // Operation code 2 marks the ejbRemove callback for the duration of the call, and it is
    // cleared in finally.
    instance.setOperation(Operations.EJB_REMOVE, originalTransactionAttribute);
        
    ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
    try { 
      Thread.currentThread().setContextClassLoader(getClassLoader());
      bean.ejbRemove();
    } finally {
      Thread.currentThread().setContextClassLoader(originalLoader);
      instance.unsetOperation();
    }
    // decrementActive is skipped if ejbRemove throws.
    this.decrementActive();
  }

  /**
   * This pimps the behavior for EJBHome.remove.
   */
  public void removeHome(EJBInvocation inv) throws RemoteException, RemoveException {
    // parameter is the ID of the object to remove.
    Object[] parameters = inv.getArgs();

    // Only Handle arguments are accepted; a remove by primary key throws RemoveException, since
    // session beans have none.
    if (parameters[0] instanceof Handle) {
      Handle targetHandle = (Handle)parameters[0];
      Object id = getIdFromHandle(targetHandle);
      Instance instance = getInstanceCache().get(id);
      if (instance == null) {
        // not in the cache, so try the pm.
        try {
          // A passivated instance is activated back into the cache so that remove() can cancel its
          // timeout and call ejbRemove as usual.
          instance = getStatefulSessionPersistenceManager().activate(id);
          getInstanceCache().insert(id, instance);
        } catch (NotPassivatedException e) {
          String text = e.getMessage();
          if (inv.isLocal()) {
            throw new NoSuchObjectLocalException(text);
          } else {
            throw new NoSuchObjectException(text);
          }
        }
      }
      inv.setInstance(instance);
      // the remove processor will actually take care of
      // destroying the instance.
          remove(inv);
    } else {
      throw new RemoveException(RB.getString(this,  "Session.RemoveNotSupported"));
    }  
  }

  /**
   *Process request to backup SessionBean state, accepts <code>inv</code>.
   **/
  public void clusterState(EJBContainerInvocation inv) throws Exception {
      // A null marshalled bean means there is nothing to back up, and the call is ignored.
      Object mb = inv.getMarshalledBean();
      if (mb != null) { 
          //------------------------------------------------------------
          // If the enterprise bean isn't null, I assume it is a 
          // stateful session bean and attempt to backup all of the 
          // state for it.
          
          if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(RB.getString(
                jrun.ejb.StatefulSessionContainer.class,
                "StatefulSessionContainer.backingUpState", 
                this.getName()));
          }
          
          byte[] entirety = inv.getSerializedInstanceBean();

          // start on the deserialization: need the instance.  
          Instance instance = 
            jrun.ejb.StatefulSessionInstanceFactory.createEmptyInstance(
              this);
          instance.setID(inv.getID());
          PersistentObject pObject = 
            new StatefulPersistentObject((SessionContext)
                instance.getInstanceContext());
          // The serialized bean is restored into a fresh empty instance's context, and then the
          // whole object is stored under the incoming ID.
          pObject.deserialize(entirety);
          
          // Push the entire blob into the pm.
          this.getPersistenceStore().store(
            inv.getID(), 
            pObject);
      }
  }
  
  /**
   *This method increment the timeout metric.
   */
  public void incrementTimeout() {
      // Each timeout updates both the per-bean metric and the total metric across all beans.
      if (getMetrics() != null) 
      {
          getMetrics().updateMetric(timeoutIndex, 1);
          getMetrics().updateMetric(totalTimeoutIndex, 1);
      }
  }
   
  /**
   *This method decrements the timeout metric.
   */
  public void decrementTimeout() {
      if (getMetrics() != null) 
      {
          getMetrics().updateMetric(timeoutIndex, -1);
          getMetrics().updateMetric(totalTimeoutIndex, -1);
      }
  }
      
  /**
   * Schedule a timer to timeout this stateful session instance to remove it.
   */
  public void scheduleTimeout(SessionInstance sessionInstance) throws Exception {
    if (getLogger().isDebugEnabled()) {
      getLogger().logDebug("StatefulSessionContainer.scheduleTimeout: " +
          sessionInstance.getID());
    }
    // The timeout is kept on the instance so that unscheduleTimeout can cancel this same runnable
    // later.
    StatefulSessionTimeout sessionTimeout = new StatefulSessionTimeout(sessionInstance.getID(), this);
        sessionInstance.setStatefulSessionTimeout(sessionTimeout);
    SessionMetaData sessionMetaData = (SessionMetaData)getEJBMetaData();    
    // The metadata timeout is in seconds; the 1000L factor makes the arithmetic long, so large
    // values do not overflow int.
    scheduleRunnable(sessionTimeout, 1000L * sessionMetaData.getTimeout());
  }

  public void unscheduleTimeout(SessionInstance sessionInstance) {
    if (getLogger().isDebugEnabled()) {
      getLogger().logDebug("StatefulSessionContainer.unscheduleTimeout: " + 
          sessionInstance.getID());
    }
        StatefulSessionTimeout sessionTimeout = sessionInstance.getStatefulSessionTimeout();
        // A failure to unschedule is only logged, so removal goes on; the timer may still fire
        // later and find nothing in the cache.
        try {
          unscheduleRunnable(sessionTimeout);
        } catch (Exception ex) {
          String message = RB.getString(this, "StatefulSessionContainer.UnscheduleTimeoutFailed", 
                                        getEJBMetaData().getEJBName());
          getLogger().logError(message, ex);          
        }
  }
}
