/*
 * EntityContext for one entity instance that also holds that entity's primary key, set by
 * setPrimaryKey.
 */
package jrun.ejb;

import javax.ejb.EntityContext;
import javax.transaction.UserTransaction;

import jrun.ejb.operations.EntityOperations;
import jrun.ejb.operations.Operations;

import solberel.util.RB;

public class EntityInstanceContext extends InstanceContext
  implements EntityContext
{
  private Object primaryKey;

  public EntityInstanceContext(Instance instance, Operations operations
    , EJBContainer ejbContainer)
  {
    super(instance, operations, ejbContainer);
  }

  public Object getPrimaryKey()
  {
    // Reading the key is checked against the instance's current operation, but setPrimaryKey has
    // no such check.
    operations.checkAllowedOperations(EntityOperations.GET_PRIMARY_KEY,
      instance.getOperation());

    return primaryKey;
  }

  public void setPrimaryKey(Object primaryKey)
  {
    this.primaryKey = primaryKey;
  }

  public EntityContext getEntityContext()
  {
    return this;
  }

  /**
   * Always throws, since entity beans may not manage their own transactions.
   */
  public UserTransaction getUserTransaction()
  {
    String message = RB.getString(this, "InstanceContext.GetUserTransactionNotAllowed");
    throw new IllegalStateException(message);
  }
}
