/*
 * Gives message-driven beans their context: the home, the caller principal and caller-role checks
 * always throw IllegalStateException, since no client caller exists. Only getUserTransaction
 * returns a value, and only when the current operation allows it and the bean manages its own
 * transactions. The constructor asks the container's transaction manager for its current
 * transaction and discards the result.
 */
package jrun.ejb;

import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.MessageDrivenContext;
import javax.transaction.UserTransaction;

import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.operations.SessionOperations;

import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;

/**
 * This class is an extension of InstanceContext which 
 * provides the specific MessageDrivenContext features.
 *
 */
public class MessageDrivenInstanceContext 
    extends InstanceContext 
    implements MessageDrivenContext
{

    /**
     * Constructor.
     */
    public MessageDrivenInstanceContext (Instance instance,
                                         Operations operations,
                                         EJBContainer container)
        throws Exception
    {
        super(instance, operations, container);
        container.getTransactionManager().getTransaction();
    }
            
    public EJBHome getEJBHome()
    {
        throw new IllegalStateException( 
            RB.getString(this,
                "MessageDrivenInstanceContext.IllegalOperation", 
                "getEJBHome()"));
    }
    
    public Principal getCallerPrincipal()
    {
       throw new IllegalStateException( 
            RB.getString(this,
                "MessageDrivenInstanceContext.IllegalOperation", 
                "getCallerPrincipal()"));   
    }
    
    /**
     * The operation check runs first, so a disallowed operation fails there even for a
     * bean-managed bean; a container-managed bean is refused next, and only then is the domain's
     * UserTransaction returned.
     */
    public UserTransaction getUserTransaction ()
    {
        // check valid operations
        operations.checkAllowedOperations(SessionOperations.GET_USER_TRANSACTION, instance.getOperation());

        MessageDrivenMetaData metadata = 
            (MessageDrivenMetaData) getEJBContainer().getEJBMetaData();

        // if container-managed tx, then getUserTransaction is not allowed
        if (metadata.isContainerManagedTx()){
            String msg = 
                RB.getString (this, 
                    "InstanceContext.GetUserTransactionNotAllowed");
            throw new IllegalStateException (msg);
        }

        // The UserTransaction of the domain of the container's transaction manager.
        return TransactionDomainImpl.domainOf(
            getEJBContainer().getTransactionManager()).getUserTransaction();
    }

    public boolean isCallerInRole(String id) 
    {
         throw new IllegalStateException( 
            RB.getString(this,
                "MessageDrivenInstanceContext.IllegalOperation", 
                "isCallerInRole"));
    }
    
}
