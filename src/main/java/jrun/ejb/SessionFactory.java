package jrun.ejb;

import java.rmi.ServerException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.operations.SessionOperations;

import solberel.util.RB;

/**
 * This is a convenience class for creating session bean instances,
 * shared here as static methods.
 */
public class SessionFactory extends EJBFactory {

    /**
     * Creates and returns an empty (uninitialized) enterprise bean
     * instance. If the instance pool has one available instance, we
     * will reuse that, otherwise we will create a new one and
     * return it.
     */
    public static Instance 
	createEmptyInstance(EJBContainer container) throws Exception {
	// A pooled instance is reused as it is. A new one gets no bean, which is why the result is
	// called empty.
	Instance instance = container.getInstancePool().get();
        
	if (instance == null) {
	    instance = 
		new SessionInstance((SessionMetaData)container.getEJBMetaData());
	}

	// Applied to pooled and new instances alike.
	setInstanceContext(instance, container);

    	return instance;
    }

    /**
     * Creates and returns instances of enterprise beans in the JRun EJB engine.
     */
    public static SessionInstance createInstance(EJBContainer container)
	throws Exception {
	SessionBean sbean = null;
	SessionContext ctx = null;
	SessionInstance instance = null;
        // Unlike createEmptyInstance, this never takes from the pool.
        SessionMetaData md = (SessionMetaData)container.getEJBMetaData();
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader(); 

	try {
          Thread.currentThread().setContextClassLoader(container.getClassLoader());
          
          instance = new SessionInstance(md);
          // transaction type for the construction step
          byte attr = md.getMethodTransactionType("<init>", new Class[] {}, true);

          // Each step runs under its own operation code, so the context can check which calls are
          // allowed during it.
          instance.setOperation(Operations.CONSTRUCTOR, attr);

          sbean = (SessionBean)container.getBeanClass().newInstance();

	  setInstanceContext(instance,container);
	  
	  ctx = (SessionContext)instance.getInstanceContext();
          
          // the setSessionContext operation is transactional
          attr = md.getMethodTransactionType("setSessionContext", new Class[] { 
                  SessionContext.class }, true);

          instance.setOperation(SessionOperations.SET_SESSION_CONTEXT, attr);

	  // The bean is attached only after setSessionContext returns.
	  sbean.setSessionContext(ctx);
	  instance.setEnterpriseBean(sbean);

        } catch (InstantiationException ex) {
          throw new ServerException(             
                  RB.getString(StatelessSessionInstanceFactory.class,"SessionInstanceFactory.InstantiationException",
                               container.getBeanClass().getName(), ex));
          
        } catch (IllegalAccessException ex) {
          throw new ServerException(             
                  RB.getString(StatelessSessionInstanceFactory.class,"SessionInstanceFactory.InstantiationException",
                               container.getBeanClass().getName(), ex));
        } finally {
            // Restores the caller's loader and clears the operation, on success and on failure.
            Thread.currentThread().setContextClassLoader(currentLoader);
            instance.unsetOperation();
        }
	return(instance);
    }
}
