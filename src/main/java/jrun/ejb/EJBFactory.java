package jrun.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import jrun.ejb.metadata.ClientInvokableMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.SessionMetaData;

/**
 * The EJBFactory class creates EJB instances and their contexts.
 *
 */
public abstract class EJBFactory {

  /**
   * Creates an EJB instance and initializes its context.
   *
   * @param ejbContainer the EJB container.
   * @return the EJB instance.
   * @exception Exception if an error occurs.
   */
  public static Instance createPooledInstance(EJBContainer ejbContainer)
    throws Exception {

    EJBMetaData ejbMetaData = ejbContainer.getEJBMetaData();
    Instance instance = null;

    if (ejbMetaData.isSession()) {
      SessionMetaData smd = (SessionMetaData)ejbMetaData;

      // Stateless instances get their context from their own factory, so the common
      // setInstanceContext step below is skipped.
      if (smd.isStateless()) {
        instance = StatelessSessionInstanceFactory.
          createInstance((StatelessSessionContainer)ejbContainer);
        // return right away, without setting the instance context here.
        return instance;
      }
      else {
        instance = SessionFactory.createInstance(ejbContainer);
        instance = SessionFactory.createInstance(ejbContainer);
      }
    }
    else if (ejbMetaData.isMessageDriven()) {
      instance = MessageDrivenInstanceFactory.createInstance(ejbContainer);
    }
    setInstanceContext(instance, ejbContainer);
    return instance;
  }

  /**
   * Sets instance context.
   *
   * @param instance an EJB instance.
   * @param ejbContainer the EJB container.
   * @exception Exception if an error occurs.
   */
  protected static void setInstanceContext(Instance instance,
    EJBContainer ejbContainer)
    throws Exception {

    EJBMetaData ejbMetaData = ejbContainer.getEJBMetaData();
    InstanceContext instanceContext = null;

    // Any bean that is neither session nor message-driven receives an entity context.
    if (ejbMetaData.isSession()) {
      instanceContext =  new SessionInstanceContext(instance,
        instance.getOperations(), ejbContainer);
    }
    else if (ejbMetaData.isMessageDriven()) {
      instanceContext =  new MessageDrivenInstanceContext(instance,
        instance.getOperations(), ejbContainer);
    }
    else {
      instanceContext =  new EntityInstanceContext(instance,
        instance.getOperations(), ejbContainer);
    }

    instance.setInstanceContext(instanceContext);
  }

  /**
   * Initializes instance context.
   *
   * @param instance an EJB instance.
   * @exception Exception if an error occurs.
   */
  protected static void initInstanceContext(Instance instance)
    throws Exception {

    // The cast requires a session context, so this applies only to session instances.
    SessionInstanceContext instanceContext =
      (SessionInstanceContext)instance.getInstanceContext();

    EJBContainer ejbContainer = instanceContext.getEJBContainer();
    EJBInvocation invocationContext = instance.getEJBInvocation();

    ClientInvokableMetaData sessionMetaData =
      (ClientInvokableMetaData)ejbContainer.getEJBMetaData();

    // The next two if{} pass a null Class[] interfaces parameter.
    if (sessionMetaData.isRemoteInterfacesSupported()) {
      EJBObject remoteProxy =
        (EJBObject)EJBProxyFactory.createInstanceProxy(
        (ClientInvokableContainer)ejbContainer, null,
        invocationContext.getSecurityID(), false);
      instanceContext.setEJBObject(remoteProxy);
      instanceContext.setEJBHome((EJBHome)ejbContainer.
        getEJBHome(invocationContext));
    }

    if (sessionMetaData.isLocalInterfacesSupported()) {
      EJBLocalObject localProxy =
        (EJBLocalObject)EJBProxyFactory.createInstanceProxy(
        (ClientInvokableContainer)ejbContainer, null,
        invocationContext.getSecurityID(), true);
      instanceContext.setEJBLocalObject(localProxy);
      instanceContext.setEJBLocalHome((EJBLocalHome)ejbContainer.
        getEJBLocalHome(invocationContext));
    }
  }
}
