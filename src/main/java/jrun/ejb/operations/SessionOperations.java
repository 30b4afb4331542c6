package jrun.ejb.operations;

public interface SessionOperations {

   /**
    * The method type of setSessionContext, one past Operations.BUSINESS_METHOD.
    */
   public static final int SET_SESSION_CONTEXT = 4;
   /**
    * Continues the Operations numbering one past RESOURCE_MANAGER_ACCESS.
    */
   public static final int GET_USER_TRANSACTION = 11;
}
