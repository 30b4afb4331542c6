/*
 * Exposes the JTA TransactionManager and UserTransaction that an implementation supplies.
 */
package jrun.transaction;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public interface TransactionService {

  public TransactionManager getTransactionManager();
  public UserTransaction getUserTransaction();

}
