/*
 * Tracks active stateful session instances by ID and moves them to and from the container's
 * persistence store. passivate runs ejbPassivate, stores the serialized bean and drops the map
 * entry. activate loads the bean into the mapped instance or a fresh empty one, runs ejbActivate
 * and maps it again, throwing NotPassivatedException when no bean loads. Both adjust the
 * container's active and passive counts. remove clears an ID from the map and the store.
 */
package jrun.ejb.persistence;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.Instance;
import jrun.ejb.NotPassivatedException;
import jrun.ejb.StatefulSessionContainer;
import jrun.ejb.StatefulSessionInstanceFactory;

import solberel.kernel.ServiceAdapter;
import solberel.persistence.PersistentObject;
import solberel.util.RB;
import solberel.util.Trace;

public class StatefulSessionPersistenceManager extends ServiceAdapter
{

    /**
     * Maps instance ID to Instance for sessions currently in memory.
     */
    private Map map = new HashMap();
    private StatefulSessionContainer statefulSessionContainer;

    public StatefulSessionPersistenceManager(StatefulSessionContainer statefulSessionContainer)
    {
	this.statefulSessionContainer = statefulSessionContainer;
    }

    public void insert(Instance instance)
    {
	if (Trace.ejb)
	    Trace.trace("StatefulSessionPersistenceManager: inserting " + instance.getID());
	map.put(instance.getID(), instance);
    }

    public Instance activate(Object id) throws EJBException, NotPassivatedException, RemoteException
    {
	if (Trace.ejb)
	    Trace.trace("StatefulSessionPersistenceManager: activating " + id);
	SessionBean bean = null;
	Instance instance = (Instance)map.get(id);
	try
	{
	    // After a successful passivate the entry is gone, so activation normally builds an empty
	    // instance that carries the same ID.
	    if (instance == null)
	    {
		instance = StatefulSessionInstanceFactory.createEmptyInstance(statefulSessionContainer);
		instance.setID(id);
	    }

	    // The instance's own context is handed to the deserializer, so the restored bean's context
	    // fields point at this instance.
	    PersistentObject pObject = new StatefulPersistentObject((SessionContext)instance.getInstanceContext());
	    statefulSessionContainer.getPersistenceStore().load(id, pObject);
	    bean = (SessionBean)pObject.getObject();
	}
	catch (Exception anException)
	{
	}
	// Any load failure has been swallowed above and leaves bean null, so it is reported here as
	// not passivated.
	if (bean == null)
	    throw new NotPassivatedException();

	instance.setEnterpriseBean(bean);

	// The callback runs under the container's class loader. The finally block restores the
	// caller's loader and clears the operation even if ejbActivate throws; in that case the
	// instance is not mapped and the counts stay unchanged.
	Thread currentThread = Thread.currentThread();
	ClassLoader originalClassLoader = currentThread.getContextClassLoader();
	try
	{
	    byte methodTransactionType = statefulSessionContainer.getEJBMetaData().getMethodTransactionType("ejbActivate", new Class[0], true);
	    // operation 5: activation
	    instance.setOperation(5, methodTransactionType);
	    currentThread.setContextClassLoader(statefulSessionContainer.getClassLoader());
	    bean.ejbActivate();
	}
	finally
	{
	    currentThread.setContextClassLoader(originalClassLoader);
	    instance.unsetOperation();
	}
	// Registration and the count changes happen only after ejbActivate returned normally.
	map.put(id, instance);
	statefulSessionContainer.incrementActive();
	statefulSessionContainer.decrementPassive();
	return instance;
    }

    public void passivate(Object id)
    {
	if (Trace.ejb)
	    Trace.trace("StatefulSessionPersistenceManager: passivating " + id);
	Instance instance = (Instance)map.get(id);
	if (instance != null)
	{
	    SessionBean bean = (SessionBean)instance.getEnterpriseBean();

	    Thread currentThread = Thread.currentThread();
	    ClassLoader originalClassLoader = currentThread.getContextClassLoader();
	    try
	    {
		byte methodTransactionType = statefulSessionContainer.getEJBMetaData().getMethodTransactionType("ejbPassivate", new Class[0], true);
		// operation 6: passivation
		instance.setOperation(6, methodTransactionType);
		currentThread.setContextClassLoader(statefulSessionContainer.getClassLoader());
		bean.ejbPassivate();
	    }
	    catch (EJBException ejbException)
	    {
		// A failed ejbPassivate is only logged, and the bean is still serialized and stored below.
		String message = RB.getString(this, "PersistenceManager.EJBPassivateException", id);
		getLogger().logError(message, ejbException);
	    }
	    catch (RemoteException remoteException)
	    {
		String message = RB.getString(this, "PersistenceManager.EJBPassivateException", id);
		getLogger().logError(message, remoteException);
	    }
	    finally
	    {
		currentThread.setContextClassLoader(originalClassLoader);
		instance.unsetOperation();
	    }
	    try
	    {
		// The bean is serialized after ejbPassivate, so the stored state is whatever the callback
		// left.
		PersistentObject pObject = new StatefulPersistentObject(bean);
		statefulSessionContainer.getPersistenceStore().store(id, pObject);
		// The cache pools the instance for other sessions, so activation takes a fresh one.
		map.remove(id);
	    }
	    catch (Exception exception)
	    {
		// If storing fails, the map entry is kept, because the remove above is skipped.
		String message = RB.getString(this, "PersistenceManager.EJBPassivateException", id);
		getLogger().logError(message, exception);
	    }
	}
	else
	{
	    // An unknown ID is only logged.
	    String message = RB.getString(this, "PersistenceManager.EJBPassivateException", id);
	    getLogger().logError(message);
	}
	// The counts shift on every path, including an unknown ID or a failed store.
	statefulSessionContainer.incrementPassive();
	statefulSessionContainer.decrementActive();
    }

    public void remove(Object id)
    {
	if (Trace.ejb)
	    Trace.trace("StatefulSessionPersistenceManager: removing " + id);
	// The map entry is removed first; failures removing from the store are silently ignored.
	map.remove(id);

	try
	{
	    statefulSessionContainer.getPersistenceStore().remove(id);
	}
	catch (Exception anException)
	{
	}
    }
}
