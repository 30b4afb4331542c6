package jrun.ejb.operations;

/**
 * The operations a message-driven bean may perform in each of its methods (EJB 2.0, 15.5.1).
 */
public class MessageDrivenOperations extends Operations {

   /** Indexed by method type: constructor, ejbCreate, ejbRemove, onMessage, setMessageDrivenContext. */
   private int[] allowed;

   /**
    * Under container-managed transactions onMessage may mark rollback; with bean-managed ones it
    * gets UserTransaction instead.
    */
   public MessageDrivenOperations (boolean beanManagedTx)
   {
      // Lifecycle methods get JNDI access, plus UserTransaction only for bean-managed
      // transactions.
      int lifecycle = 1 << JNDI_ACCESS | (beanManagedTx ? USER_TX : 0);
      allowed = new int[] {
         0,
         lifecycle,
         lifecycle,
         ACCESS | (beanManagedTx ? USER_TX : ROLLBACK),
         1 << JNDI_ACCESS };
   }

   public void checkAllowedOperations (int operation, int methodType)
   {
      checkAllowedOperations(allowed, operation, methodType);
   }
}
