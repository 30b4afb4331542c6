package jrun.ejb.operations;

/**
 * The operations a stateless session bean may perform in each of its methods (EJB 2.0, 7.8.2).
 */
public class StatelessSessionOperations extends Operations implements SessionOperations {

   private static final int HOMES = 1 << GET_EJB_HOME | 1 << GET_EJB_LOCAL_HOME;
   private static final int OBJECTS = 1 << GET_EJB_OBJECT | 1 << GET_EJB_LOCAL_OBJECT;
   private static final int CALLER = 1 << GET_CALLER_PRINCIPAL | 1 << IS_CALLER_IN_ROLE;
   private static final int ROLLBACK = 1 << GET_ROLLBACK_ONLY | 1 << SET_ROLLBACK_ONLY;
   private static final int ACCESS = 1 << JNDI_ACCESS | 1 << EJB_ACCESS | 1 << RESOURCE_MANAGER_ACCESS;
   private static final int USER_TX = 1 << GET_USER_TRANSACTION;

   /** Indexed by method type: constructor, ejbCreate, ejbRemove, business method, setSessionContext. */
   private int[] allowed;

   public StatelessSessionOperations (boolean beanManagedTx)
   {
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
