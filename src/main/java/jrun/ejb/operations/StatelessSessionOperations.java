package jrun.ejb.operations;

/**
 * The operations a stateless session bean may perform in each of its methods (EJB 2.0, 7.8.2).
 */
public class StatelessSessionOperations extends Operations implements SessionOperations {

   /** Indexed by method type: constructor, ejbCreate, ejbRemove, business method, setSessionContext. */
   private int[] allowed;

   public StatelessSessionOperations (boolean beanManagedTx)
   {
      // The ejbCreate and ejbRemove rows lack CALLER and ACCESS; only the business-method row has
      // them.
      int transaction = beanManagedTx ? USER_TX : ROLLBACK;
      allowed = new int[] {
         0,
         HOMES | OBJECTS | 1 << JNDI_ACCESS | (beanManagedTx ? USER_TX : 0),
         HOMES | OBJECTS | 1 << JNDI_ACCESS | (beanManagedTx ? USER_TX : 0),
         HOMES | OBJECTS | CALLER | ACCESS | transaction,
         HOMES | 1 << JNDI_ACCESS };
   }

   public void checkAllowedOperations (int operation, int methodType)
   {
      checkAllowedOperations(allowed, operation, methodType);
   }
}
