package jrun.ejb;

import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

import jrun.ejb.metadata.SessionMetaData;
import jrun.ejb.operations.Operations;
import jrun.ejb.operations.SessionOperations;

import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;

/**
 * This class is an extension of InstanceContext which provides the
 * specific SessionContext features.
 *
 */
public class SessionInstanceContext extends InstanceContext implements SessionContext {

    /**
     * Constructor.
     */
    public SessionInstanceContext(Instance instance,
                                  Operations operations,
                                  EJBContainer container) {
        super(instance, operations, container);
    }

    public SessionContext getSessionContext ()
    {
        // This context is its own SessionContext.
        return this;
    }

    /**
     * First the current operation must allow the call, then the bean must use bean-managed
     * transactions. The UserTransaction is the one of the domain of the container's transaction manager.
     */
    public UserTransaction getUserTransaction ()
    {
        // check valid operations
        operations.checkAllowedOperations(SessionOperations.GET_USER_TRANSACTION, instance.getOperation());

        SessionMetaData metadata = (SessionMetaData) getEJBContainer().getEJBMetaData();

        // if container-managed tx, then getUserTransaction is not allowed
        if (metadata.isContainerManagedTx()){
            String msg = RB.getString(this, "InstanceContext.GetUserTransactionNotAllowed");
            throw new IllegalStateException (msg);
        }

        return TransactionDomainImpl.domainOf(getEJBContainer().getTransactionManager()).getUserTransaction();
    }
}
