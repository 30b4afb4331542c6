/*
 * Transaction service for the ORB when transactions are not propagated over IIOP. identify_ORB
 * registers nothing, so InterceptorImpl finds no sender or receiver and sends no contexts. Each
 * Current it returns forwards begin, commit, rollback, status and timeout to the JTA
 * TransactionManager. That manager is looked up in JNDI on every call, and JTA exceptions are
 * translated into their OTS or CORBA equivalents.
 */
package solberel.iiop.tx;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;

import com.sun.corba.ee.CosTransactions.TransactionService;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.TSIdentification;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;

/**
 * The transaction service of the server's ORB when transactions are not carried over IIOP: it
 * names no sender or receiver to the ORB, so no transaction context goes with a call, and its
 * Current is the server's JTA transaction manager ("java:/TransactionManager"), whose
 * transactions have no OTS Control.
 */
public class NoInteropTransactionService implements TransactionService
{
  /**
   * Leaving the TSIdentification untouched is what keeps the interceptor's hooks idle.
   */
  public void identify_ORB(ORB orb, TSIdentification ident, Properties properties)
  {
  }

  public Current get_current()
  {
    // A new Current is created per call, and each one keeps its own timeout value.
    return new TransactionCurrent();
  }

  static class TransactionCurrent extends LocalObject implements Current
  {
    private TransactionManager getTransactionManager()
    {
      try {
        // The manager is looked up afresh on each call, and a lookup failure becomes INTERNAL.
        return (TransactionManager)new InitialContext().lookup("java:/TransactionManager");
      }
      catch (Exception e) {
        throw new INTERNAL(e.toString());
      }
    }

    public void begin() throws SubtransactionsUnavailable
    {
      try {
        getTransactionManager().begin();
      }
      catch (NotSupportedException e) {
        // JTA raises NotSupportedException when the thread already has a transaction and nesting
        // is unsupported, which maps to SubtransactionsUnavailable.
        throw new SubtransactionsUnavailable(e.getMessage());
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    public void commit(boolean reportHeuristics) throws NoTransaction, HeuristicMixed
    {
      try {
        getTransactionManager().commit();
      }
      catch (IllegalStateException e) {
        // IllegalStateException means the thread has no transaction, which OTS reports as
        // NoTransaction.
        throw new NoTransaction(e.getMessage());
      }
      catch (RollbackException e) {
        // Both rollback outcomes surface as the TRANSACTION_ROLLEDBACK system exception.
        throw new TRANSACTION_ROLLEDBACK(e.getMessage());
      }
      catch (HeuristicMixedException e) {
        throw new HeuristicMixed(e.getMessage());
      }
      catch (HeuristicRollbackException e) {
        throw new TRANSACTION_ROLLEDBACK(e.getMessage());
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    public void rollback() throws NoTransaction
    {
      try {
        getTransactionManager().rollback();
      }
      catch (IllegalStateException e) {
        throw new NoTransaction(e.getMessage());
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    public void rollback_only() throws NoTransaction
    {
      try {
        getTransactionManager().setRollbackOnly();
      }
      catch (IllegalStateException e) {
        throw new NoTransaction(e.getMessage());
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    /** JTA numbers the states as OTS does. */
    public Status get_status()
    {
      try {
        // For example, JTA STATUS_NO_TRANSACTION is 6, which from_int maps to StatusNoTransaction.
        return Status.from_int(getTransactionManager().getStatus());
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    public String get_transaction_name()
    {
      try {
        Object tx = getTransactionManager().getTransaction();
        // The result is null when the thread has no transaction; otherwise it is the transaction's
        // toString text.
        return tx == null ? null : tx.toString();
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    /**
     * TransactionManager offers no timeout getter, so this copy reflects only values set through
     * this Current and starts at 0.
     */
    private int timeout;

    public void set_timeout(int seconds)
    {
      try {
        getTransactionManager().setTransactionTimeout(seconds);
        // The value is recorded only after the manager accepts it, so a SystemException leaves the
        // old value.
        timeout = seconds;
      }
      catch (javax.transaction.SystemException e) {
        throw new INTERNAL(e.toString());
      }
    }

    public int get_timeout()
    {
      return timeout;
    }

    public Control get_control()
    {
      // get_control, suspend and resume always throw NO_IMPLEMENT, since JTA transactions here
      // have no OTS Control.
      throw new NO_IMPLEMENT("NoInteropTransactionService");
    }

    public Control suspend()
    {
      throw new NO_IMPLEMENT("NoInteropTransactionService");
    }

    public void resume(Control control)
    {
      throw new NO_IMPLEMENT("NoInteropTransactionService");
    }
  }
}
