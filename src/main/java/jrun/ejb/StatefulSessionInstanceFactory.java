package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ServerException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.operations.SessionOperations;

import solberel.util.RB;

/**
 * Builds stateful instances, reusing a pooled bare instance when one exists, then runs
 * setSessionContext and the matching ejbCreate.
 */
public class StatefulSessionInstanceFactory extends SessionFactory {

  /****************************************************************
  This method creates an instance and calls ejbCreate on it.
  ****************************************************************/ 

  public static Instance createInstance(EJBInvocation inv, EJBContainer container) 
        throws Exception {
    Instance instance = null;
    StatefulSessionContainer bc = (StatefulSessionContainer)container;

    ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
    // The bean's class loader is active across context setup and ejbCreate, and it is restored in
    // finally.
    Thread.currentThread().setContextClassLoader(bc.getClassLoader());
    
    try {
          
       // Get the meta data
      SessionMetaData md = (SessionMetaData)bc.getEJBMetaData();
      instance = bc.getInstancePool().get();
      if (instance == null)
        instance = createInstance(bc);

      // Record the principal that created this instance.
      // Normally the principal will be passed in via the instance
      // but there are some cases (such as EJBClient tests) in which
      // it won't be, so I ask the instance rather than assuming.
      if (inv.getInstance() != null) {
        // The creating principal is copied only when the invocation carries an instance; some
        // callers supply none.
        instance.setPrincipal(inv.getInstance().getPrincipal());
      }
      
      // Hook up enterprise bean to the instance, in case we need it.
      instance.setEJBInvocation(inv);
      SessionBean enterpriseBean = (SessionBean)instance.getEnterpriseBean();

      initInstanceContext(instance);
      byte originalTransactionAttribute = md.getMethodTransactionType("setSessionContext", new Class[] {SessionContext.class}, true);
      // Operation code 4 marks setSessionContext and code 1 marks ejbCreate, each with the
      // transaction attribute of that method.
      instance.setOperation(SessionOperations.SET_SESSION_CONTEXT, originalTransactionAttribute);
      enterpriseBean.setSessionContext((SessionContext)instance.getInstanceContext());
        
      // Call ejbCreate.
      try {
        originalTransactionAttribute = md.getMethodTransactionType("ejbCreate", new Class[0], true);
        instance.setOperation(Operations.EJB_CREATE, originalTransactionAttribute);
        Method mth = inv.getMethod();
  
        // Give the home create<METHOD>(args*) method we intercepted,
        // find the correct bean ejbCreate<METHOD>(args*) method and
        // invoke it on the bean.

        Method bmth = enterpriseBean.getClass().getMethod("ejbCreate" + mth.getName().substring(6), mth.getParameterTypes());
        bmth.invoke(enterpriseBean, inv.getArgs());

      } catch (InvocationTargetException e) {
        Throwable target = e.getTargetException();
        // EJBExceptions pass through unchanged, other runtime exceptions are wrapped in
        // EJBException, checked exceptions are rethrown as they are, and anything left must be an
        // Error.
        if (target instanceof EJBException) {
          throw (Exception)target;
        }
        if (target instanceof RuntimeException) {
          throw new EJBException((Exception)target);
        }
        if (target instanceof Exception) {
          throw (Exception)target;
        }
        throw (Error)target;
      }

    // Catch throwables and adapt.

    }  catch (NoSuchMethodException nsme) {
      throw new ServerException(RB.getString(StatefulSessionInstanceFactory.class, "SessionInstanceFactory.MissingCreate", 
        bc.getBeanClass().getName(), 
        inv.getMethod().getParameterTypes()), nsme);
    } catch (InstantiationException ie) {
      throw new ServerException(RB.getString(StatefulSessionInstanceFactory.class, "SessionInstanceFactory.InstantiationException", 
        bc.getBeanClass().getName()), ie);
    } catch (IllegalAccessException iae) {
      throw new ServerException(RB.getString(StatefulSessionInstanceFactory.class,"SessionInstanceFactory.InstantiationException", 
        bc.getBeanClass().getName()), iae);
    } finally {
    Thread.currentThread().setContextClassLoader(originalLoader);
    // When the pool and creation both fail, instance stays null, so it is checked before the
    // operation is cleared.
    if (instance != null) {
      instance.unsetOperation();
    }
    }
    return instance;
  }
}
