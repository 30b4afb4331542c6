/*
 * Drives the lifecycle callbacks of entity bean instances for one EntityContainer. At construction
 * it pairs each create and find method of the local and remote home interfaces with the bean's
 * ejbCreate, ejbPostCreate and ejbFind methods by reflection; later calls look the bean method up
 * by the home Method and invoke it. Every callback follows one pattern: read the transaction type
 * from the container metadata, mark the instance with an operation, install the container's class
 * loader as the thread context loader, call the bean, then in finally restore the loader and clear
 * the operation. Bean exceptions are translated by handleTargetException or wrapped in
 * EJBException.
 */
package jrun.ejb.persistence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntityInstanceContext;
import jrun.ejb.EntityInstanceFactory;
import jrun.ejb.Instance;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.operations.Operations;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;
import solberel.util.Trace;

public class EntityPersistenceManager extends ServiceAdapter {
  /**
   * Filled only by mapMethods during construction and read afterwards; keys are home interface
   * Method objects, so a local and a remote create with the same signature are separate entries.
   */
  private Map createMethods; // key is home method value is bean ejbCreate
  /**
   * Same keys as createMethods, but each map is filled independently, so when the bean is not
   * bean-managed a home create may have an entry here and none in createMethods, or the reverse.
   */
  private Map postCreateMethods; // key is home method value is bean ejbPostCreate
  /**
   * Key is the home find method, value the bean method with the same suffix and parameters, e.g.
   * findByName(String) maps to ejbFindByName(String).
   */
  private Map finderMethods; // key is home method value is bean ejbFind
  protected EntityContainer entityContainer;

  /**
   * Throws if a bean-managed entity lacks the bean method for any home create or find method; see
   * mapMethods.
   */
  public EntityPersistenceManager(EntityContainer ec) throws Exception {
    entityContainer = ec;
    createMethods = new HashMap();
    postCreateMethods = new HashMap();
    finderMethods = new HashMap();

    // Local and remote homes feed the same maps, so a bean with both gets two sets of keys
    // pointing at the same bean methods.
    if (ec.isLocal())
      // map local home methods to bean methods
      mapMethods(ec.getLocalHomeClass().getMethods(), ec.getBeanClass());

    if (ec.isRemote())
      // map remote home methods to bean methods
      mapMethods(ec.getHomeClass().getMethods(), ec.getBeanClass());
  }

  /**
   * Activates a pooled bean
   */
  public Instance activate(Object id, boolean asLocal, Object securityID, Object proxy) throws EJBException {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: activating " + id);
    // get instance from pool
    Instance instance = entityContainer.getInstancePool().get();
    // initialize instance
    // instance might be a passivated one at this point with a null bean
    try {
      // Three cases: an empty pool yields a new instance; a pooled instance whose bean is null
      // gets a fresh bean; otherwise the pooled bean is reused. The context is re-initialised in
      // every case with the caller's locality, security ID and key.
      if (instance == null)
        instance = EntityInstanceFactory.createInstance(entityContainer, asLocal, false, proxy);
      else if (instance.getEnterpriseBean() == null)
        EntityInstanceFactory.initInstance(entityContainer, instance, asLocal, false, proxy);
      EntityInstanceFactory.initInstanceContext(instance.getInstanceContext(), entityContainer, asLocal, securityID, id);
    } catch (Exception e) {
      // Any setup failure is logged and surfaced as EJBException, so no instance is returned from
      // a failed setup.
      entityContainer.getLogger().logError(e);
      throw new EJBException(e);
    }
    // The key is set on both the instance and its context before ejbActivate runs.
    instance.setID(id);
    ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(id);
    EntityBean bean = (EntityBean) instance.getEnterpriseBean();
    // The thread's loader is saved here and restored in finally, so an exception from ejbActivate
    // still leaves the caller's loader in place.
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      byte trans =
        entityContainer.getEJBMetaData().getMethodTransactionType("ejbActivate", new Class[] {}, true);
      // The operation mark lasts only for the callback; unsetOperation in finally clears it on
      // success and failure alike.
      instance.setOperation(8, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      bean.ejbActivate();
    } catch (RemoteException e) {
      // A RemoteException from the bean is logged as a warning and rethrown as EJBException;
      // runtime exceptions from ejbActivate propagate unchanged.
      String message = RB.getString(this, "EntityPersistenceManager.ThrowEJBException");
      entityContainer.getLogger().logWarning(message);
      throw new EJBException(message, e);
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
    // Counters move only after a successful ejbActivate; any exception above leaves them
    // unchanged.
    entityContainer.incrementActive();
    entityContainer.decrementPassive();
    return instance;
  }

  /**
   * Order matters: ejbCreate supplies the primary key, the instance is then cached under that key
   * and marked cached, and only then does ejbPostCreate run. If ejbCreate throws, nothing is
   * cached; if ejbPostCreate throws, the instance stays in the cache.
   */
  public void create(Instance instance,
                     java.lang.reflect.Method createMethod,
                     Object[] args) throws Exception {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: creating");

    // call the bean's ejbCreate method
    ejbCreate(instance, createMethod, args);
    Object pk = instance.getID();
    entityContainer.getInstanceCache().insert(pk, instance);
    ((EntityInstance) instance).setCached(true);
    // call the bean's ejbPostCreate method
    ejbPostCreate(instance, createMethod, args);
  }

  /**
   * Looks up the bean's ejbCreate by the home create Method and invokes it reflectively; its
   * return value becomes the instance ID and the context primary key. createMethod must be a key
   * that mapMethods registered.
   */
  protected void ejbCreate(Instance instance,
                           java.lang.reflect.Method createMethod,
                           Object[] args) throws Exception {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: ejbCreate()");

    EntityBean bean = (EntityBean) instance.getEnterpriseBean();
    java.lang.reflect.Method ejbCreateMethod = (java.lang.reflect.Method) createMethods.get(createMethod);
    try {
      // The saved loader is restored in the inner finally, before any outer catch translates the
      // exception.
      ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
      try {
        EntityMetaData emd = (EntityMetaData) entityContainer.getEJBMetaData();
        byte trans =
          emd.getMethodTransactionType("ejbCreate", ejbCreateMethod.getParameterTypes(), true);
        instance.setOperation(Operations.EJB_CREATE, trans);
        Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
        // Bean exceptions arrive wrapped in InvocationTargetException and are unwrapped by
        // handleTargetException; the ID is set only when invoke returns normally.
        Object primaryKey = ejbCreateMethod.invoke(bean, args);
        instance.setID(primaryKey);
        ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(primaryKey);
      } catch (InvocationTargetException t) {
        handleTargetException(t.getTargetException());
      } finally {
        Thread.currentThread().setContextClassLoader(saveCL);
        instance.unsetOperation();
      }
    } catch (NoSuchMethodException e) {
      // Checked exceptions escaping the inner block, including those rethrown by
      // handleTargetException, are reported here with the bean class name; access and
      // instantiation failures share the InstantiationException message.
      throw new Exception(RB.getString(this, "EntityPersistenceManager.MissingCreate",
                                       bean.getClass().getName(),
                                       ejbCreateMethod.getParameterTypes(),
                                       e));
    } catch (InstantiationException e) {
      throw new Exception(RB.getString(this, "EntityPersistenceManager.InstantiationException",
                                       bean.getClass().getName(), e));
    } catch (IllegalAccessException e) {
      throw new Exception(RB.getString(this, "EntityPersistenceManager.InstantiationException",
                                       bean.getClass().getName(), e));
    }
  }

  /**
   * Same pattern as ejbCreate for the paired ejbPostCreate method; its return value is ignored and
   * the ID set by ejbCreate is left as it is.
   */
  protected void ejbPostCreate(Instance instance,
                               java.lang.reflect.Method createMethod,
                               Object[] args) throws Exception {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: ejbPostCreate()");

    EntityBean bean = (EntityBean) instance.getEnterpriseBean();
    java.lang.reflect.Method ejbPostCreateMethod =
      (java.lang.reflect.Method) postCreateMethods.get(createMethod);

    try {
      ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
      try {
        EntityMetaData emd = (EntityMetaData) entityContainer.getEJBMetaData();
        byte trans =
          emd.getMethodTransactionType("ejbPostCreate", ejbPostCreateMethod.getParameterTypes(), true);
        instance.setOperation(6, trans);
        ejbPostCreateMethod.invoke(bean, args);
      } catch (InvocationTargetException t) {
        handleTargetException(t.getTargetException());
      } finally {
        Thread.currentThread().setContextClassLoader(saveCL);
        instance.unsetOperation();
      }
    } catch (NoSuchMethodException e) {
      throw new Exception(RB.getString(this, "EntityPersistenceManager.MissingPostCreate",
                                       bean.getClass().getName(),
                                       ejbPostCreateMethod.getParameterTypes(),
                                       e));
    } catch (InstantiationException e) {
      throw new Exception(RB.getString(this, "EntityPersistenceManager.InstantiationException",
                                       bean.getClass().getName(), e));
    } catch (IllegalAccessException e) {
      throw new Exception(RB.getString(this, "EntityPersistenceManager.InstantiationException",
                                       bean.getClass().getName(), e));
    }
  }

  /**
   * find an entity by primary key (ejbFindByPrimaryKey)
   */
  public void findByPrimaryKey(Instance instance,
                               java.lang.reflect.Method finderMethod,
                               Object[] args) throws Exception {
    // args[0] is read only for the not-found message, so args must hold at least one element; the
    // key the instance ends up with is the one the bean's finder returns.
    Object primaryKey = args[0];
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      EJBMetaData emd = entityContainer.getEJBMetaData();
      byte trans =
        emd.getMethodTransactionType(finderMethod.getName(), finderMethod.getParameterTypes(), true);
      // The transaction type is looked up by the home finder's own name and parameters, not by a
      // bean callback name as in the other callbacks.
      instance.setOperation(7, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      java.lang.reflect.Method ejbFinderMethod =
        (java.lang.reflect.Method) finderMethods.get(finderMethod);

      // With no mapped finder the instance is left untouched and the method returns normally.
      if (ejbFinderMethod != null) {
        Object primaryKey2 = ejbFinderMethod.invoke(bean, args);
        // A null key from the finder becomes ObjectNotFoundException, which none of the catches
        // below handle, so it reaches the caller after finally runs.
        if (primaryKey2 == null)
          throw new ObjectNotFoundException("PrimaryKey: " + primaryKey);
        instance.setID(primaryKey2);
        ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(primaryKey2);
      }
    } catch (IllegalAccessException e) {
      // Access failures become EJBException; exceptions thrown by the bean go through
      // handleTargetException.
      throw new EJBException(e);
    } catch (InvocationTargetException e) {
      handleTargetException(e.getTargetException());
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
  }

  /**
   * find a single entity through its finder method
   */
  public void findEntity(Instance instance,
                         java.lang.reflect.Method finderMethod,
                         Object[] args) throws Exception {
    // Same flow as findByPrimaryKey, except a null args array is allowed: the not-found message
    // then shows a null key and the finder is invoked with no arguments.
    Object primaryKey = null;
    if (args != null)
      primaryKey = args[0];
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      EJBMetaData emd = entityContainer.getEJBMetaData();
      byte trans =
        emd.getMethodTransactionType(finderMethod.getName(), finderMethod.getParameterTypes(), true);
      instance.setOperation(7, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      java.lang.reflect.Method ejbFinderMethod =
        (java.lang.reflect.Method) finderMethods.get(finderMethod);

      if (ejbFinderMethod != null) {
        Object primaryKey2 = ejbFinderMethod.invoke(bean, args);
        if (primaryKey2 == null)
          throw new ObjectNotFoundException("PrimaryKey: " + primaryKey);
        instance.setID(primaryKey2);
        ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(primaryKey2);
      }
    } catch (IllegalAccessException e) {
      throw new EJBException(e);
    } catch (InvocationTargetException e) {
      handleTargetException(e.getTargetException());
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
  }

  /**
   * find an entity collection
   */
  public Collection findEntityCollection(Instance instance,
                                         java.lang.reflect.Method finderMethod,
                                         Object[] args) throws Exception {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: finding collection");

    // Stays null when no finder is mapped, so callers get null, not an empty collection.
    Collection result = null;
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      EJBMetaData emd = entityContainer.getEJBMetaData();
      byte trans =
        emd.getMethodTransactionType(finderMethod.getName(), finderMethod.getParameterTypes(), true);
      instance.setOperation(7, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      java.lang.reflect.Method ejbFinderMethod =
        (java.lang.reflect.Method) finderMethods.get(finderMethod);

      // The result is cast to Collection; a finder returning another type raises
      // ClassCastException, which no catch here handles.
      if (ejbFinderMethod != null)
        result = (Collection) ejbFinderMethod.invoke(bean, args);
    } catch (IllegalAccessException e) {
      throw new EJBException(e);
    } catch (InvocationTargetException e) {
      handleTargetException(e.getTargetException());
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
    return result;
  }

  /**
   * find an entity enumeration
   */
  public Enumeration findEntityEnumeration(Instance instance,
                                           java.lang.reflect.Method finderMethod,
                                           Object[] args) throws Exception {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: finding enumeration");

    // Same as findEntityCollection with the result cast to Enumeration; null when no finder is
    // mapped.
    Enumeration result = null;
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      EJBMetaData emd = entityContainer.getEJBMetaData();
      byte trans =
        emd.getMethodTransactionType(finderMethod.getName(), finderMethod.getParameterTypes(), true);
      instance.setOperation(7, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      java.lang.reflect.Method ejbFinderMethod =
        (java.lang.reflect.Method) finderMethods.get(finderMethod);

      if (ejbFinderMethod != null)
        result = (Enumeration) ejbFinderMethod.invoke(bean, args);
    } catch (IllegalAccessException e) {
      throw new EJBException(e);
    } catch (InvocationTargetException e) {
      handleTargetException(e.getTargetException());
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
    return result;
  }

  /**
   * Always throws. EJBException is tested first because it is itself a RuntimeException and would
   * otherwise be wrapped a second time; other runtime exceptions are wrapped, RemoteException is
   * logged and wrapped, other checked exceptions are rethrown as they are, and anything else is
   * cast to Error and rethrown.
   */
  private void handleTargetException(Throwable t) throws Exception {
    if (t instanceof EJBException)
      throw (Exception) t;
    else if (t instanceof RuntimeException)
      throw new EJBException((Exception) t);
    else if (t instanceof RemoteException) {
      String message = RB.getString(this, "EntityPersistenceManager.ThrowEJBException");
      entityContainer.getLogger().logWarning(message);
      throw new EJBException(message, (Exception) t);
    } else if (t instanceof Exception)
      throw (Exception) t;
    else
      throw (Error) t;
  }

  /**
   * load the entity's state (ejbLoad)
   */
  public void load(Instance instance) throws EJBException {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: loading " + instance.getID());
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      EJBMetaData emd = entityContainer.getEJBMetaData();
      byte trans = emd.getMethodTransactionType("ejbLoad", new Class[] {}, true);
      instance.setOperation(10, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      // RemoteException is translated in this inner catch; the outer finally still restores the
      // loader and clears the operation.
      try {
        bean.ejbLoad();
      } catch (RemoteException e) {
        String message = RB.getString(this, "EntityPersistenceManager.ThrowEJBException");
        entityContainer.getLogger().logWarning(message);
        throw new EJBException(message, e);
      }
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
  }

  /**
   * Maps the Home methods to Bean methods
   */
  private void mapMethods(Method[] homeMethods, Class beanClass) throws MethodNotFoundException {
    // map the create/postCreate and find methods
    for (int i = 0; i < homeMethods.length; i++) {
      // Names are matched by prefix and the bean method is found by swapping the prefix and
      // keeping the suffix and parameter types: createByName(String) maps to
      // ejbCreateByName(String) and ejbPostCreateByName(String), findAll() to ejbFindAll().
      String methodName = homeMethods[i].getName();

      // create method
      if (methodName.startsWith("create")) {
        // Each lookup is tried on its own; a missing method is skipped unless the entity is
        // bean-managed, in which case the first miss aborts construction with
        // MethodNotFoundException.
        try {
          createMethods.put(homeMethods[i],
                            beanClass.getMethod("ejbCreate" + methodName.substring(6),
                                                homeMethods[i].getParameterTypes()));
        } catch (NoSuchMethodException e) {
          // a missing bean method is an error only if bean managed
          EntityMetaData entityMetaData =
            (EntityMetaData) entityContainer.getEJBMetaData();
          if (entityMetaData.isBeanManaged()) {
            String message = RB.getString(this, "EntityPersistenceManager.MethodNotFound",
                                          homeMethods[i].toString());
            throw new MethodNotFoundException(message, e);
          }
        }

        // postcreate method
        try {
          postCreateMethods.put(homeMethods[i],
                                beanClass.getMethod("ejbPostCreate" + methodName.substring(6),
                                                    homeMethods[i].getParameterTypes()));
        } catch (NoSuchMethodException e) {
          // a missing bean method is an error only if bean managed
          EntityMetaData entityMetaData =
            (EntityMetaData) entityContainer.getEJBMetaData();
          if (entityMetaData.isBeanManaged()) {
            String message = RB.getString(this, "EntityPersistenceManager.MethodNotFound",
                                          homeMethods[i].toString());
            throw new MethodNotFoundException(message, e);
          }
        }
      }
      // find method
      if (methodName.startsWith("find")) {
        // getMethod sees only public methods, inherited ones included, so a non-public ejbFind
        // counts as missing.
        try {
          finderMethods.put(homeMethods[i],
                            beanClass.getMethod("ejbFind" + methodName.substring(4),
                                                homeMethods[i].getParameterTypes()));
        } catch (NoSuchMethodException e) {
          // a missing bean method is an error only if bean managed
          EntityMetaData entityMetaData =
            (EntityMetaData) entityContainer.getEJBMetaData();
          if (entityMetaData.isBeanManaged()) {
            String message = RB.getString(this, "EntityPersistenceManager.MethodNotFound",
                                          homeMethods[i].toString());
            throw new MethodNotFoundException(message, e);
          }
        }
      }
    }
  }

  /**
   * Passivates the instance ( ejbPassivate )
   */
  public void passivate(Instance instance) throws EJBException {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: passivating " + instance.getID());
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      byte trans =
        entityContainer.getEJBMetaData().getMethodTransactionType("ejbPassivate", new Class[] {}, true);
      instance.setOperation(9, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      // A null bean skips ejbPassivate, yet the instance is still marked uncached and the counters
      // below still move.
      if (bean != null)
        bean.ejbPassivate();
      EntityInstance entityInstance = (EntityInstance) instance;
      entityInstance.setCached(false);
    } catch (RemoteException e) {
      String message = RB.getString(this, "EntityPersistenceManager.ThrowEJBException");
      entityContainer.getLogger().logWarning(message);
      throw new EJBException(message, e);
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
    // Counters change only when no exception escaped the try.
    entityContainer.incrementPassive();
    entityContainer.decrementActive();
  }

  /**
   * remove the entity (ejbRemove)
   */
  public void remove(Instance instance,
                     java.lang.reflect.Method removeMethod,
                     Object[] args) throws EJBException, RemoveException {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: removing " + instance.getID());
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      EntityBean bean = (EntityBean) instance.getEnterpriseBean();
      byte trans =
        entityContainer.getEJBMetaData().getMethodTransactionType("ejbRemove", new Class[] {}, true);
      // Only the bean callback runs here; the instance cache and the active and passive counters
      // are left unchanged.
      instance.setOperation(Operations.EJB_REMOVE, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      bean.ejbRemove();
    } catch (RemoteException e) {
      String message = RB.getString(this, "EntityPersistenceManager.ThrowEJBException");
      entityContainer.getLogger().logWarning(message);
      throw new EJBException(message, e);
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
  }

  /**
   * store the entity state (ejbStore)
   */
  public void store(Instance instance) throws EJBException {
    if (Trace.ejb)
      Trace.trace("EntityPersistenceManager: storing " + instance.getID());
    EntityBean bean = (EntityBean) instance.getEnterpriseBean();
    ClassLoader saveCL = Thread.currentThread().getContextClassLoader();
    try {
      byte trans =
        entityContainer.getEJBMetaData().getMethodTransactionType("ejbStore", new Class[] {}, true);
      instance.setOperation(11, trans);
      Thread.currentThread().setContextClassLoader(entityContainer.getClassLoader());
      // A RemoteException becomes EJBException after a warning; EJBException and other runtime
      // exceptions from ejbStore propagate as they are, after the finally.
      bean.ejbStore();
    } catch (RemoteException e) {
      String message = RB.getString(this, "EntityPersistenceManager.ThrowEJBException");
      entityContainer.getLogger().logWarning(message);
      throw new EJBException(message, e);
    } finally {
      Thread.currentThread().setContextClassLoader(saveCL);
      instance.unsetOperation();
    }
  }
}
