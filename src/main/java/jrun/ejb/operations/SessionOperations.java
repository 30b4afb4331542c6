package jrun.ejb.operations;

public interface SessionOperations {

   /**
    * This reuses the value 4 that Operations gives GET_EJB_OBJECT, so the two codes are only
    * distinguishable by the method type they are checked against.
    */
   public static final int SET_SESSION_CONTEXT = 4;
   /**
    * Continues the Operations numbering one past RESOURCE_MANAGER_ACCESS.
    */
   public static final int GET_USER_TRANSACTION = 11;
}
