/*
 * Creates entity bean instances for a container and wires each one's instance context.
 * initInstance sets the constructor's transaction type as the current operation and instantiates
 * the bean class by reflection. It then builds an EntityInstanceContext with home and object
 * references and calls setEntityContext under the container's class loader. Its finally block
 * restores the caller's loader and clears the operation, even on failure. The public
 * initInstanceContext is called separately to bind identity-specific object proxies and a primary
 * key to an existing context.
 */
package jrun.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.operations.Operations;

/**
 * Builds entity bean instances and wires their contexts. Every method is static, so the class
 * holds no per-container state.
 */
public class EntityInstanceFactory
{
    /**
     * Creates a new entity bean instance and initializes it with its
     * instance context and EntityContext.
     */
    public static Instance createInstance(EntityContainer ejbContainer,
       boolean local,  boolean hasIntf, Object proxy) throws Exception
    {
          Instance inst = new EntityInstance(ejbContainer.getBeanClass());
          initInstance(ejbContainer, inst, local, hasIntf, proxy);
          return inst;
    }


    /**
     * Expects instance to be an EntityInstance, since it is cast to one after setEntityContext to
     * mark it not cached.
     */
    public static void initInstance(EntityContainer ejbContainer,
        Instance instance, boolean local, boolean hasIntf, Object proxy) throws Exception
    {
        // Captured first so the finally block can put it back whatever happens.
        ClassLoader origLoader = Thread.currentThread().
           getContextClassLoader();
        try
        {
            // Set default operation
            EJBMetaData ejbMetaData = ejbContainer.getEJBMetaData();
            byte op = ejbMetaData.getMethodTransactionType("<init>", new
                Class[] {}, true);
            instance.setOperation(Operations.CONSTRUCTOR, op);

            // Create enterprise bean instance
            Class beanClass = ejbContainer.getBeanClass();
            // newInstance needs an accessible no-argument constructor, and the result must
            // implement EntityBean or the cast fails.
            EntityBean entityBean = (EntityBean)beanClass.newInstance();
            instance.setEnterpriseBean(entityBean);

            // Set current operation context.
            InstanceContext ctx = new EntityInstanceContext
               (instance, instance.getOperations(), ejbContainer);
            // References are filled in before the context is attached and before setEntityContext,
            // so the bean receives a populated context.
            initInstanceContext(ctx, ejbContainer, local, hasIntf, proxy);
            instance.setInstanceContext(ctx);

            // Set-up enterprise bean EntityContext  and transition to
            // method-ready state.
            op = ejbMetaData.getMethodTransactionType("setEntityContext",
               new Class[] {EntityContext.class}, true);

            instance.setOperation(4, op);

            // The bean's callback runs with the container's class loader as the context loader.
            Thread.currentThread().setContextClassLoader(ejbContainer.getClassLoader());
            entityBean.setEntityContext((EntityContext)ctx);
            ((EntityInstance)instance).setCached(false);
        }
        finally
        {
            // Runs on success and failure alike, so an exception from newInstance or
            // setEntityContext never leaves the thread on the container's loader or the instance
            // with an operation set.
            Thread.currentThread().setContextClassLoader(origLoader);
            instance.unsetOperation();
        }
    } 

    /**
     * For each interface kind the metadata supports, a supplied proxy is used only when it matches
     * that side (remote when local is false, local when true) and hasIntf is set; it is cast to
     * both the home and the object type. Otherwise a new home proxy for that side is stored as
     * both references, so it must implement both interfaces.
     */
    private static void initInstanceContext(InstanceContext ctx, 
          EntityContainer ejbContainer,  boolean local, boolean hasIntf, Object proxy) 
             throws Exception{     
       // Set up EJBHome and EJBObject/EJBLocalObject references to instance
       // for remote and local interfaces, respectively.
       EntityMetaData entityMetaData = (EntityMetaData)ejbContainer.
           getEJBMetaData();

       if (entityMetaData.isRemoteInterfacesSupported()){
           if(proxy != null && !local && hasIntf) {
              ctx.setEJBHome((EJBHome)proxy);
              ctx.setEJBObject((EJBObject)proxy);
           }else{
              EJBHome home = (EJBHome)EJBProxyFactory.createHomeProxy(ejbContainer,
                  false);
              ctx.setEJBHome(home);
              ctx.setEJBObject((EJBObject)home);
           }
      }
      
      if (entityMetaData.isLocalInterfacesSupported()){
           if(proxy != null && local && hasIntf) {
              ctx.setEJBLocalHome((EJBLocalHome)proxy);
              ctx.setEJBLocalObject((EJBLocalObject)proxy);
           }else{
              EJBLocalHome localHome = (EJBLocalHome)EJBProxyFactory.
                 createHomeProxy(ejbContainer,true);
              ctx.setEJBLocalHome(localHome);
              ctx.setEJBLocalObject((EJBLocalObject)localHome);
           }
      }
    } 

    /**
     * Creates an instance proxy from key and initialIdentity for each supported side, then stores
     * key as the primary key. The local flag is not read, so both proxies are made when both sides
     * are supported.
     */
    public static void  initInstanceContext(
       InstanceContext instanceContext,   EntityContainer ejbContainer,  boolean local, Object initialIdentity, Object key) throws Exception {
    
       // Set up EJBObject/EJBLocalObject references to instance
       // for remote and local interfaces, respectively, and bind the primary key.
       EntityMetaData entityMetaData = (EntityMetaData)ejbContainer.
           getEJBMetaData();

       if (entityMetaData.isRemoteInterfacesSupported()){
          EJBObject ejbObject = (EJBObject)EJBProxyFactory.createInstanceProxy(
              ejbContainer,  key, initialIdentity, false);
           instanceContext.setEJBObject(ejbObject);
      }

      if (entityMetaData.isLocalInterfacesSupported()){
           EJBLocalObject ejbLocalObject = (EJBLocalObject)EJBProxyFactory.
               createInstanceProxy(ejbContainer,  key, initialIdentity, true);
           instanceContext.setEJBLocalObject(ejbLocalObject);
      }
      EntityInstanceContext entityInstanceContext = (EntityInstanceContext)instanceContext;
      entityInstanceContext.setPrimaryKey(key);    
    }

}
