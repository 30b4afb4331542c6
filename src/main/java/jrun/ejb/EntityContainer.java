package jrun.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;

import jrun.ejb.cache.EntityInstanceCache;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.persistence.ContainerManagedEntityPersistenceManager;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.ejb.portable.JRunEJBMetaData;

import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Trace;

/**
 * <p>The Entity Container, which extends the generic container and adds features
 *    unique to Enterprise Java Beans that implement the entity bean interface.</p>
 */

public class EntityContainer extends ClientInvokableContainer
{

	private InstanceCache instanceCache;
	private EntityPersistenceManager entityPersistenceManager;

	public EntityContainer() throws Exception
	{
		super();
	}

	/**
	 * <p>Initialize the configuration and resources for this maintenance
	 *    of this container</p>
	 */

	public void init() throws Exception
	{
		// The container's class loader becomes the context loader for the whole setup, so bean and
		// interceptor classes resolve against it. The finally block restores the caller's loader
		// even when setup fails.
		ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());
		try
		{
			// Initilialize the configuration information for the basic container and the interceptors
			super.init();      

			// Set up the persistence manager ( CM vs. BM )
			EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
			// Container-managed beans get the CMP persistence manager and all others get the plain
			// one. This choice is made once, here.
			if (entityMetaData.isContainerManaged())
			{
				entityPersistenceManager = new ContainerManagedEntityPersistenceManager(this);
			}
			else
			{
				entityPersistenceManager = new EntityPersistenceManager(this);
			}

			// Create an entity pool using the configuration settings.
			instancePool = new EntityInstancePool(this);
			instancePool.setMaxSize(entityMetaData.getMaxInstancePoolSize());
			instancePool.setMinSize(entityMetaData.getMinInstancePoolSize());   
			// The cache size comes from the JRun-specific entity metadata, so that metadata must
			// be of that type or the cast fails.
			int maxCacheSize = ((jrun.ejb.metadata.jrun.EntityMetaData)entityMetaData.getJRunMetaData()).getCacheSize();
			instanceCache = new EntityInstanceCache(this,maxCacheSize);
			// Now initialize any interceptors for this container.
			initInterceptors();
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(origLoader);
		}
	}

	/**
		* <p>Start all interceptors.</p>
		*/

	public void start() throws Exception {
		ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());
		super.start();
		startInterceptors();
		Thread.currentThread().setContextClassLoader(origLoader);
	}

	/**
	 * Stops all wiring at this level and delegates the responsibility down to the
	 * next level.
	 */
	public void stop() throws Exception
	{
		ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());
		try
		{
			super.stop();
			stopInterceptors();
		} finally {
			Thread.currentThread().setContextClassLoader(origLoader);
		}
	}
	/**
	 * <p>Destroys all resources for this container.</p>
	 */

	public void destroy() throws Exception
	{
		// Failures during destroy are logged and not rethrown. If super.destroy() throws,
		// destroyInterceptors() does not run.
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClassLoader());

		try
		{
			super.destroy();
			destroyInterceptors();
		}
		catch (Exception e)
		{
			getLogger().logError(e);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldCl);
		}
	}

	/**
	 * <p>Maps Home methods to methods on this container.</p>
	 *
	 * @param method - array of methods to map
	 */

	protected void mapHomeMethods(Method method[])
	{
		try
		{
			Class args[] = {jrun.ejb.EJBInvocation.class};
			// A method that cannot be mapped is logged and skipped, and the loop continues. Such a
			// method ends up with no entry in homeMethodMap.
			for (int i=0; i<method.length; i++)
			{
				String methodName = method[i].getName();
				try
				{
					/**
					* Get the container methods to implement create, find and remove
					*/         
					if (methodName.equals("findByPrimaryKey"))
					{
						homeMethodMap.put( method[i], getClass().getMethod("findByPrimaryKey",args) );
					}
					else if (methodName.startsWith("find"))
					{
						String returnType = method[i].getReturnType().getName();
						EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
						// A finder whose return type is neither the remote nor the local interface
						// returns many entities (a Collection or an Enumeration), so it goes to
						// multiFind. A finder returning the component interface goes to
						// singleFind.
						if (!returnType.equals(entityMetaData.getRemote()) && !returnType.equals(entityMetaData.getLocal()))
						{
							homeMethodMap.put( method[i], getClass().getMethod("multiFind",args) );
						}
						else
						{
							homeMethodMap.put( method[i], getClass().getMethod("singleFind",args) );
						}
					}
					else if (methodName.startsWith("create"))
					{
						homeMethodMap.put( method[i], getClass().getMethod("createHome",args) );
					}
					else if (methodName.equals("getEJBMetaData"))
					{
						homeMethodMap.put( method[i], getClass().getMethod("getEJBMetaDataHome",args));
					}
					else if (methodName.equals("getHomeHandle"))
					{
						homeMethodMap.put( method[i], getClass().getMethod("getHomeHandleHome",args));
					}
					else if (methodName.equals("remove"))
					{
						homeMethodMap.put( method[i], getClass().getMethod("removeHome",args));
					}
					/**
					* If it is not one of the above, get the method in the bean class
					*/         
					else if (!method[i].getDeclaringClass().getName().equals("javax.ejb.EJBHome"))
					{
						String homeMethodName = "ejbHome" + StringUtils.upperCaseFirstInitial(methodName);
						homeMethodMap.put( method[i], getBeanClass().getMethod(homeMethodName, method[i].getParameterTypes()));
					}
				}
				catch (NoSuchMethodException e)
				{
					getLogger().logError(RB.getString(this,"Container.HomeMethodNotMapped",methodName));
				}
				catch (java.lang.NoClassDefFoundError e)
				{
					getLogger().logError(RB.getString(this,"Container.DependentClassNotFound",methodName));
				}         
			}
			if (Trace.ejb)
			{
				Trace.trace("Setting Home Method Map in EntityContainer.");
			}
		}
		catch (Exception e)
		{
			getLogger().logError(e.getMessage(),e);
		}

	}

	/**
	 * <p>Maps Object methods to methods on this container.</p>
	 *
	 * @param method - array of methods to map
	 */

	protected void mapObjectMethods(Method method[]) throws NoSuchMethodException
	{
		Class args[] = {jrun.ejb.EJBInvocation.class};
		for (int i=0; i<method.length; i++)
		{
			String methodName = method[i].getName();
			try
			{
				String declaringClass = method[i].getDeclaringClass().getName();
				// EJBObject and EJBLocalObject methods map to the container method of the same
				// name that takes an EJBInvocation. Business methods map to the bean method with
				// the same name and parameter types.
				if (declaringClass.equals("javax.ejb.EJBObject") || declaringClass.equals("javax.ejb.EJBLocalObject"))
				{
					objectMethodMap.put( method[i], getClass().getMethod(methodName,args) );
				}
				else
				{
					objectMethodMap.put( method[i], getBeanClass().getMethod(methodName, method[i].getParameterTypes()));
				}
			}
			catch (NoSuchMethodException e)
			{
				getLogger().logError(RB.getString(this,"Container.ObjectMethodNotMapped",methodName));
			}
			catch (java.lang.NoClassDefFoundError e)
			{
				getLogger().logError(RB.getString(this,"Container.DependentClassNotFound",methodName));
			}         
		}
	}

	/**
	 * Returns the instance cache of this container.
	 *
	 * @return The instanceCache value
	 */

	public InstanceCache getInstanceCache()
	{
		return instanceCache;
	}

	/**
	 * Sets the instance cache for this container.
	 *
	 * @param instanceCache The new instanceCache value
	 */

	public void setInstanceCache(InstanceCache instanceCache)
	{
		this.instanceCache = instanceCache;
	}

	/**
	 * Returns the persistence manager for this entity container.
	 *
	 * @return The entityPersistenceManager value
	 */

	public EntityPersistenceManager getEntityPersistenceManager()
	{
		return entityPersistenceManager;
	}

	/**
		* Sets the persistence manager for this entity container.
		*
		* @param entityPersistenceManager The new entityPersistenceManager value
		*/

	public void setEntityPersistenceManager(EntityPersistenceManager entityPersistenceManager)
	{
		this.entityPersistenceManager = entityPersistenceManager;
	}

	/**
	 * <p>Modeled method implementing a create on the home object.</p>
	 *
	 * @param ejbInvocation - method to invoke
	 * @return instance proxy as EJBObject
	 * @exception Exception thrown on error
	 */

	public Object createHome(EJBInvocation ejbInvocation) throws Exception
	{
		if (Trace.ejb) Trace.trace("EntityContainer.createHome");
		// The active count raised here is lowered in remove().
		incrementActive();
		Instance instance = getInstance(ejbInvocation);
		entityPersistenceManager.create(instance, ejbInvocation.getMethod(), ejbInvocation.getArgs());
		EntityInstanceContext entityInstanceContext = (EntityInstanceContext)instance.getInstanceContext();
		// The instance ID, filled in by the persistence manager's create, becomes the context's
		// primary key. The cache entry below uses the same ID as its key.
		entityInstanceContext.setPrimaryKey(instance.getID());
		Object proxy = EJBProxyFactory.createInstanceProxy(this, instance.getID(), ejbInvocation.getSecurityID(), ejbInvocation.isLocal());
		EntityInstanceFactory.initInstanceContext( entityInstanceContext, this, ejbInvocation.isLocal(), ejbInvocation.getSecurityID(), instance.getID());
		getInstanceCache().insert(instance.getID(), instance);
		ejbInvocation.setInstance(instance);  
		return proxy;
	}

	/**
	 * <p>Modeled method implementing a finder on Primary Key for a given instance.
	 *    Looks up the instance in the cache by ID and if not found loads it
	 *    into a pooled instance.</p>
	 *
	 * @param ejbInvocation - method to invoke
	 * @return instance proxy as EJBObject
	 * @exception Exception thrown on error
	 */

	public Object findByPrimaryKey(EJBInvocation ejbInvocation) throws Exception
	{
		if (Trace.ejb) Trace.trace("EntityContainer.findByPrimaryKey");
		boolean cached = true;

		// A null primary key fails before the cache lookup, because the cache is keyed by primary
		// key.
		if (ejbInvocation.getArgs()[0] == null)
		{
			throw new FinderException();
		}
		Instance instance = getInstanceCache().get(ejbInvocation.getArgs()[0]);
		if (instance == null)
		{
			cached = false;
			instance = getInstance(ejbInvocation);
		}

		/**
		 * If the commit option is "A", we don't need to load the instance from the db...
		 */

		String commitOption = ((jrun.ejb.metadata.jrun.EntityMetaData)getEJBMetaData().getJRunMetaData()).getCommitOption();
		// Under commit option "A" a cached instance is used as is, with no reload and no context
		// re-initialisation. An instance that is not cached is always loaded, and so is any
		// instance under another commit option.
		if (!cached || !commitOption.equalsIgnoreCase("A"))
		{
			entityPersistenceManager.findByPrimaryKey(instance, ejbInvocation.getMethod(), ejbInvocation.getArgs());
			EntityInstanceContext entityInstanceContext = (EntityInstanceContext)instance.getInstanceContext();
			EntityInstanceFactory.initInstanceContext( entityInstanceContext, this, ejbInvocation.isLocal(), ejbInvocation.getSecurityID(), instance.getID());
		}
		Object proxy = EJBProxyFactory.createInstanceProxy(this, instance.getID(), ejbInvocation.getSecurityID(), ejbInvocation.isLocal());
		return proxy;
	}

	/**
	 * <p>Gets an instance of the implementation class for this bean
	 *    using the pool to cache instances for reuse.  Instance is initialized
	 *    for use with this container.</p>
	 *
	 * @return instance that is initialized for use with this container
	 */

	public Instance getInstance(EJBInvocation ejbInvocation) throws Exception
	{
		// There are three cases. An empty pool creates a new instance. A pooled instance whose
		// bean was cleared by unsetContext gets a fresh bean. A pooled instance that still holds a
		// bean is reused after its CMP fields are reset.
		Instance instance = instancePool.get();
		if (instance == null)
		{
			if (ejbInvocation.isLocal())
			{
				instance = EntityInstanceFactory.createInstance(this, true, true, ejbLocalHomeProxy);
			}
			else
			{
				instance = EntityInstanceFactory.createInstance(this, false, true, ejbHomeProxy);
			}
		}
		else
		{
			if (instance.getEnterpriseBean() == null)
			{
				if (ejbInvocation.isLocal())
				{
					EntityInstanceFactory.initInstance(this, instance, true, true, ejbLocalHomeProxy);
				}
				else
				{
					EntityInstanceFactory.initInstance(this, instance, false, true, ejbHomeProxy);
				}
			}
			else
			{
				// clear the CMP fields of a reused bean
				EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
				if (entityMetaData.isContainerManaged())
				{
					// Resetting the CMP fields keeps values from the previously loaded entity from
					// showing through in the newly loaded one.
					initializeFields(instance.getEnterpriseBean(), entityMetaData);
				}
			}
		}
		((EntityInstance)instance).setEJBInvocation(ejbInvocation);
		// The principal is copied from the invocation's current instance, when it has one.
		if (ejbInvocation.getInstance() != null)
		{
			instance.setPrincipal((ejbInvocation.getInstance().getPrincipal()));	
		}
		return instance;
	}

	/**
	 * <p>Gets the meta data object for this container.</p>
	 *
	 * @param ejbInvocation - description not required
	 * @return meta data object for this container
	 * @exception RemoteException on error
	 */

	public EJBMetaData getEJBMetaDataHome(EJBInvocation ejbInvocation) throws RemoteException
	{
		JRunEJBMetaData jrunEJBMetaData = null;
		String primaryKeyClassName = ((EntityMetaData)getEJBMetaData()).getPrimKeyClass();
		try
		{
			// The primary key class is loaded through the thread's context loader, so the caller
			// must have the container loader set. A missing class is reported as a
			// RemoteException.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class primaryKeyClass = loader.loadClass(primaryKeyClassName);
			if (ejbInvocation.isLocal())
			{
				jrunEJBMetaData = new JRunEJBMetaData((EJBHome)ejbLocalHomeProxy, getHomeClass(), getRemoteClass(), primaryKeyClass);
			}	
			else
			{
				jrunEJBMetaData = new JRunEJBMetaData((EJBHome)ejbHomeProxy, getHomeClass(), getRemoteClass(), primaryKeyClass);
			}	
			return jrunEJBMetaData;
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			String message = RB.getString(this,"EntityContainer.ClassNotFound", primaryKeyClassName);
			throw new RemoteException(message, classNotFoundException);
		}
	}

	/**
	 * <p>Gets the primary key from the current invocation.</p>
	 *
	 * @param ejbInvocation - description not required
	 * @return primary key from the current invocation
	 * @exception Exception thrown on error
	 */

	public Object getPrimaryKey(EJBInvocation ejbInvocation) throws Exception
	{
		return ejbInvocation.getInstance().getID();
	}

	/**
	 * Sets all CMP fields on a bean that are not primitives to null.
	 */

	protected void initializeFields(EnterpriseBean enterpriseBean, EntityMetaData entityMetaData) throws IllegalAccessException, InvocationTargetException
	{
		Iterator iterator = entityMetaData.getCMPFields();
		while(iterator.hasNext())
		{
			CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData)iterator.next();
			Field field = cmpFieldMetaData.getField();
			Class type = field.getType();

			// Primitive fields are skipped because null cannot be assigned to them. They keep
			// their previous values.
			if( !type.isPrimitive() )
			{
				// setAccessible is needed so that non-public CMP fields can be written.
				field.setAccessible(true);
				field.set(enterpriseBean, null);
			}
		}
	}

	/**
	 * <p>Modeled method implementing an multiFind on the home object
	 *    for a given instance.  Returns proxies for all entities found.</p>
	 *
	 * @param ejbInvocation - method to invoke
	 * @return remote object
	 * @exception Exception thrown on error
	 */

	public Object multiFind(EJBInvocation ejbInvocation) throws Exception
	{
		if (Trace.ejb) Trace.trace("EntityContainer.multiFind: " +
															ejbInvocation.getMethod().getName() +
															"(" + ejbInvocation.getArgs() + ")");
		Instance instance = getInstance(ejbInvocation);
		Method method = ejbInvocation.getMethod();
		Enumeration entityEnumeration;
		// The declared return type of the finder decides which persistence call is made. A
		// Collection result is wrapped so both cases are walked the same way.
		if(  method.getReturnType().equals( Class.forName("java.util.Enumeration" ) ) )
		{
			entityEnumeration = entityPersistenceManager.findEntityEnumeration(instance, method, ejbInvocation.getArgs());
		}
		else
		{
			Collection entityCollection = entityPersistenceManager.findEntityCollection(instance, method, ejbInvocation.getArgs());
			entityEnumeration = Collections.enumeration(entityCollection);
		}
		Collection result = new ArrayList();
		// A null enumeration gives an empty result, not an error.
		if( entityEnumeration != null )
		{
			while (entityEnumeration.hasMoreElements())
			{
				Object id = entityEnumeration.nextElement();
				Object proxy = EJBProxyFactory.createInstanceProxy(this, id, ejbInvocation.getSecurityID(), ejbInvocation.isLocal());
				// One pooled instance serves every found ID, so its context is re-initialised for
				// each ID in turn. This instance is not put into the cache.
				EntityInstanceContext entityInstanceContext = (EntityInstanceContext)instance.getInstanceContext();
				EntityInstanceFactory.initInstanceContext(entityInstanceContext, this, ejbInvocation.isLocal(), ejbInvocation.getSecurityID(), id);
				result.add( proxy );
			}
		}
		// The result is returned in the same form the finder declares, either an Enumeration or a
		// Collection.
		if( method.getReturnType().equals(Class.forName("java.util.Enumeration")) )
		{
			return new ObjectArrayEnumeration( result.toArray() );
		}
		else
		{
			return result;
		}
	}

	/**
	 * <p>Modeled method implementing a remove on an instance.  Remove the
	 *    instance in persistent storage and free up the resources held
	 *    by the container by removing the entry from the cache.</p>
	 *
	 * @param ejbInvocation - method to invoke
	 * @exception RemoteException thrown if error
	 * @exception RemoveException thrown if error
	 */

	public void remove(EJBInvocation ejbInvocation) throws RemoteException, RemoveException
	{
		if (Trace.ejb) Trace.trace("EntityContainer.remove");
		Instance instance = ejbInvocation.getInstance();
		remove(instance, ejbInvocation.getMethod(), ejbInvocation.getArgs());
	}
	/**
	 * <p>Modeled method implementing a remove on an instance.  Remove the
	 *    instance in persistent storage and free up the resources held
	 *    by the container by removing the entry from the cache.</p>
	 *
	 * @param instance - instance to remove
	 * @param method - persistence manager method to invoke
	 * @param args - array of aruments to be passed to the persistence manager method
	 * @exception RemoteException thrown if error
	 * @exception RemoveException thrown if error
	 */

	protected void remove(Instance instance, Method method, Object []args) throws RemoteException, RemoveException
	{
		if (Trace.ejb) Trace.trace("EntityContainer.remove");
		// The active count is lowered before removal is attempted, so it is lowered even when
		// removal fails.
		decrementActive();
		byte methodTransactionType = getEJBMetaData().getMethodTransactionType("remove", new Class[0], true);
		instance.setOperation(Operations.EJB_REMOVE, methodTransactionType);
		ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(getClassLoader());
			// A missing cache entry is ignored, so removal from persistent storage still happens.
			try
			{
				instanceCache.remove(instance.getID());
			}
			catch (NoSuchElementException e)
			{
			}
			entityPersistenceManager.remove(instance, method, args);
		}
		finally
		{
			// Even when the persistence manager throws, the instance is released, the loader is
			// restored and the operation is unset.
			instance.setInUse(false);
			Thread.currentThread().setContextClassLoader(originalLoader);
			instance.unsetOperation();
		}
	}
	/**
	 * <p>Modeled method implementing a remove on the home object, by
	 *    primary key or by handle.</p>
	 */

	public void removeHome(EJBInvocation ejbInvocation) throws RemoteException, RemoveException
	{
		if (Trace.ejb) Trace.trace("EntityContainer.removeHome");
		Object []args = ejbInvocation.getArgs();
		Object id;
		// A home remove takes either a Handle or a primary key, and both are reduced to an ID.
		if( args[0] instanceof Handle )
		{
			id = getIdFromHandle( (Handle)args[0] );
		}
		else
		{
			id = args[0];
		}

		// An entity that is not cached is activated and loaded before it is removed. If no such
		// entity exists, the error becomes NoSuchObjectLocalException for local callers and
		// NoSuchObjectException for remote ones.
		Instance instance = getInstanceCache().get(id);
		if( instance == null )
		{
			// load instance by primary key
			try
			{
				boolean isLocalInvocation = ejbInvocation.isLocal();
				instance = getEntityPersistenceManager().activate(id, isLocalInvocation, ejbInvocation.getSecurityID(), null);
				getEntityPersistenceManager().load(instance);
			}
			catch(NoSuchEntityException e)
			{
				if (ejbInvocation.isLocal())
				{
					throw new NoSuchObjectLocalException(e.getMessage());
				}
				throw new NoSuchObjectException( e.getMessage() );
			}
		}
		ejbInvocation.setInstance(instance);
		remove(ejbInvocation);
	}

	/**
	 * <p>Modeled method implementing a finder on the home object for a
	 *    given instance.</p>
	 *
	 * @param ejbInvocation - method to invoke
	 * @return remote object
	 * @exception Exception thrown if error
	 */

	public Object singleFind(EJBInvocation ejbInvocation) throws Exception
	{
		if (Trace.ejb) Trace.trace("EntityContainer.singleFind: " +
															ejbInvocation.getMethod().getName() +
															"(" + ejbInvocation.getArgs() + ")");
		Instance instance = getInstance(ejbInvocation);
		Method method = ejbInvocation.getMethod();
		entityPersistenceManager.findEntity(instance, method, ejbInvocation.getArgs());
		Object proxy = EJBProxyFactory.createInstanceProxy(this, instance.getID(), ejbInvocation.getSecurityID(), ejbInvocation.isLocal());
		EntityInstanceContext entityInstanceContext = (EntityInstanceContext)instance.getInstanceContext();
		EntityInstanceFactory.initInstanceContext( entityInstanceContext, this, ejbInvocation.isLocal(), ejbInvocation.getSecurityID(), instance.getID());
		// Unlike multiFind, a single finder caches the instance it loaded, keyed by its ID.
		getInstanceCache().insert( instance.getID(), instance );
		return proxy;
	}

	/**
	 * <p>Unsets the entity context in the instance.</p>
	 *
	 * @param instance - instance to unset the entity context from
	 */

	public void unsetContext(Instance instance)
	{
		EntityBean entityBean = (EntityBean)instance.getEnterpriseBean();
		// An instance with no bean has no context to unset, so nothing happens.
		if( entityBean != null )
		{
			ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
			try
			{
				jrun.ejb.metadata.EJBMetaData ejbMetaData = getEJBMetaData();
				byte methodTransactionType = ejbMetaData.getMethodTransactionType("unsetEntityContext", new Class[0], true);
				instance.setOperation(5, methodTransactionType);         
				Thread.currentThread().setContextClassLoader(getClassLoader());
				entityBean.unsetEntityContext();
			}
			catch (java.rmi.RemoteException e)
			{
				getLogger().logError(e);
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(originalLoader);
				instance.unsetOperation();
				// The bean reference is cleared even if unsetEntityContext fails. A later
				// getInstance will then give this pooled instance a new bean.
				instance.setEnterpriseBean(null);
			}
		}
	}
}
