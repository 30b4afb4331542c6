/*
 * Builds message-driven bean instances. The two-argument createInstance takes an instance from the
 * container's pool or creates one through the one-argument form, ensures a bean object is attached
 * and then calls the bean's ejbCreate by reflection under the EJB_CREATE operation. The
 * one-argument form constructs a MessageDrivenInstance, creates the bean, installs the instance
 * context and calls setMessageDrivenContext, each step under its own operation and transaction
 * type. Both forms swap in the container's class loader and restore the caller's one in finally.
 */
package jrun.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ServerException;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.operations.Operations;

import solberel.util.RB;

public class MessageDrivenInstanceFactory extends EJBFactory {

    /**
     * Takes an instance from the pool (or creates one) and calls the bean's ejbCreate.
     */
    public static Instance createInstance(EJBContainer container, EJBInvocation ctx) 
        throws Exception {

        Instance instance = null;
        MessageDrivenBean mdb = null;
        Method ejbMethod = null;
        
        // Saved so the finally block can restore the caller's loader whether ejbCreate succeeds or
        // throws.
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        
        Thread.currentThread().setContextClassLoader(container.getClassLoader());
        
          try {
    
            instance = 
                container.getInstancePool().get();
    
            // An empty pool falls back to building a new instance, which already has its bean and
            // context set.
            if ( instance == null ) {
                instance =  createInstance(container);
            }
            // A pooled instance may come back without a bean object, so one is created from the
            // bean class here.
            if ( instance.getEnterpriseBean() == null ) {
                mdb = (MessageDrivenBean)container.getBeanClass().newInstance();
                instance.setEnterpriseBean(mdb);
            } else {
                mdb =  (MessageDrivenBean)instance.getEnterpriseBean();
            }        
            
            EJBMetaData md = container.getEJBMetaData();
            
            
             try {
                // The ejbCreate step runs under the transaction type the metadata gives for a
                // no-argument ejbCreate.
                byte attr = md.getMethodTransactionType("ejbCreate", new Class[] {}, true);    
                instance.setOperation(Operations.EJB_CREATE, attr);            
                
                ejbMethod = mdb.getClass().getMethod("ejbCreate");
                
                // The invocation and instance are linked both ways before ejbCreate runs, so the
                // bean can reach its context during the call.
                instance.setEJBInvocation(ctx);	
    	        ctx.setInstance(instance);
                ejbMethod.invoke(mdb);

             } catch (InvocationTargetException ex) {
                  // Exceptions thrown inside ejbCreate are unwrapped: an EJBException and any
                  // checked exception are rethrown as they are, other runtime exceptions are
                  // wrapped in EJBException, and anything else is rethrown as an Error.
                  Throwable t = ex.getTargetException();
                  if (t instanceof EJBException) {
                      throw (Exception)t;
                  } else if (t instanceof RuntimeException) {
                      throw new EJBException((Exception)t);
                  } else if (t instanceof Exception) {
                      throw (Exception)t;
                  } else {
                      throw (Error)t;
                  }
             } 
                    
        } catch (NoSuchMethodException ex) {
              // A bean class without a public no-argument ejbCreate is reported as a
              // ServerException naming the class.
              throw new ServerException(             
                RB.getString(MessageDrivenInstanceFactory.class,
                                         "SessionInstanceFactory.MissingCreate",
                                         container.getBeanClass().getName(), ex));
        } catch (InstantiationException ie) {
              throw new ServerException(             
                RB.getString(MessageDrivenInstanceFactory.class,
                                         "SessionInstanceFactory.InstantiationException",
                                         container.getBeanClass().getName(),ie));
        } catch (IllegalAccessException iae) {
              throw new ServerException(             
                RB.getString(MessageDrivenInstanceFactory.class,
                                         "SessionInstanceFactory.InstantiationException",
                                         container.getBeanClass().getName(),iae));
        } finally {
            // Clearing the operation here means a pooled or new instance never keeps the
            // EJB_CREATE state after this method returns or throws.
            Thread.currentThread().setContextClassLoader(currentLoader);
            if (instance != null) {
                instance.unsetOperation();
            }
        }

        return instance;
    }


    /**
     * Creates the instance in the JRun EJB engine.
     */
    public static Instance createInstance(EJBContainer container)
		throws Exception {
		
	  Instance instance = null;
	  MessageDrivenBean mdb = null;
	  ClassLoader currentLoader = Thread.currentThread().getContextClassLoader(); 
		  		
		  try {
              // The operation set used by the instance is chosen by MessageDrivenInstance from the
              // bean's transaction management flag.
              instance = new MessageDrivenInstance((MessageDrivenMetaData)container.getEJBMetaData());
				
              // transaction type for the construction step
              EJBMetaData md = container.getEJBMetaData();
              
              // "<init>" asks the metadata for the transaction type of the bean's constructor
              // step.
              byte attr = md.getMethodTransactionType("<init>", new Class[] {}, 
                                                      true);		
                      
              instance.setOperation(Operations.CONSTRUCTOR, attr);
              
              //Initialize the MDB instance
              mdb = (MessageDrivenBean)container.getBeanClass().newInstance();
    
              // The instance context must exist before setMessageDrivenContext, since the bean
              // receives it from getInstanceContext.
              setInstanceContext(instance,container);
              
              // set the MDB classloader for setMessageDrivenContext()
              Thread.currentThread().setContextClassLoader(container.getClassLoader());
              
              // the setMessageDrivenContext operation is transactional
              attr = md.getMethodTransactionType("setMessageDrivenContext", 
                      							  new Class[] {
                                                   MessageDrivenContext.class}, 
                                                   true);
                                                  
              // The bean then gets its context under this operation code and the transaction type
              // found for setMessageDrivenContext(MessageDrivenContext).
              instance.setOperation(4, attr);
              
              // set context - and keep ctx object in inst context
              mdb.setMessageDrivenContext((MessageDrivenContext)instance.getInstanceContext());
              // attach the bean to the instance
              instance.setEnterpriseBean(mdb); 
                     
		  } catch (InstantiationException ie) {
			  // Instantiation and access failures from newInstance both become a ServerException
			  // naming the bean class.
			  throw new ServerException(             
				RB.getString(MessageDrivenInstanceFactory.class,
										 "SessionInstanceFactory.InstantiationException",
										 container.getBeanClass().getName(),ie));
		  } catch (IllegalAccessException iae) {
			  throw new ServerException(             
				RB.getString(MessageDrivenInstanceFactory.class,
										 "SessionInstanceFactory.InstantiationException",
										 container.getBeanClass().getName(),iae));
		  } finally {
              // reset the original context classloader
            Thread.currentThread().setContextClassLoader(currentLoader);
			// Runs after the loader is restored, leaving the returned instance with no current
			// operation.
			instance.unsetOperation();
		  }
			
		  return instance;
	  }		    
    
}
