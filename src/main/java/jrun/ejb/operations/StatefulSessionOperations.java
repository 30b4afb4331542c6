package jrun.ejb.operations;

/**
 * The operations a stateful session bean may perform in each of its methods (EJB 2.0, 7.6.1).
 */
public class StatefulSessionOperations extends Operations implements SessionOperations {

   /**
    * Indexed by method type: constructor, ejbCreate, ejbRemove, business method,
    * setSessionContext, ejbActivate, ejbPassivate.
    */
   private int[] allowed;

   public StatefulSessionOperations (boolean beanManagedTx)
   {
      // Container-managed beans get no transaction operation in lifecycle methods; ROLLBACK is
      // added only to the business-method row.
      int lifecycle = HOMES | OBJECTS | CALLER | ACCESS | (beanManagedTx ? USER_TX : 0);
      allowed = new int[] {
         0,
         lifecycle,
         lifecycle,
         HOMES | OBJECTS | CALLER | ACCESS | (beanManagedTx ? USER_TX : ROLLBACK),
         HOMES | 1 << JNDI_ACCESS,
         lifecycle,
         lifecycle };
   }

   public void checkAllowedOperations (int operation, int methodType)
   {
      checkAllowedOperations(allowed, operation, methodType);
   }
}
