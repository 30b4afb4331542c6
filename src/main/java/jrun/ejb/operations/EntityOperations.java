package jrun.ejb.operations;

/**
 * The operations an entity bean may perform in each of its methods (EJB 2.0, 10.5.2 and 12.1.6).
 * Operation 11 is getPrimaryKey here: an entity bean never gets a UserTransaction.
 */
public class EntityOperations extends Operations {

   public static final int GET_PRIMARY_KEY = 11;

   /**
    * One bit per operation number: GET_PRIMARY_KEY is 11, so its bit is 1 << 11 = 2048.
    */
   private static final int IDENTITY = 1 << GET_EJB_OBJECT | 1 << GET_EJB_LOCAL_OBJECT | 1 << GET_PRIMARY_KEY;

   /**
    * Indexed by method type: constructor, ejbCreate, ejbRemove, business method,
    * setEntityContext, unsetEntityContext, ejbPostCreate, ejbFind or ejbHome, ejbActivate,
    * ejbPassivate, ejbLoad, ejbStore.
    */
   private static final int[] ALLOWED = {
      0,
      HOMES | CALLER | ROLLBACK | ACCESS,
      HOMES | IDENTITY | CALLER | ROLLBACK | ACCESS,
      HOMES | IDENTITY | CALLER | ROLLBACK | ACCESS,
      HOMES | 1 << JNDI_ACCESS,
      HOMES | 1 << JNDI_ACCESS,
      HOMES | IDENTITY | CALLER | ROLLBACK | ACCESS,
      HOMES | CALLER | ROLLBACK | ACCESS,
      HOMES | IDENTITY | 1 << JNDI_ACCESS,
      HOMES | IDENTITY | 1 << JNDI_ACCESS,
      HOMES | IDENTITY | CALLER | ROLLBACK | ACCESS,
      HOMES | IDENTITY | CALLER | ROLLBACK | ACCESS };

   /**
    * Row 0, the constructor, is 0, so nothing is allowed there. The ejbCreate and ejbFind/ejbHome
    * rows lack IDENTITY, while ejbPostCreate has it.
    */
   public void checkAllowedOperations (int operation, int methodType)
   {
      checkAllowedOperations(ALLOWED, operation, methodType);
   }
}
