package jrun.ejb.operations;

import java.io.Serializable;

import solberel.util.RB;

/**
 * Defines which operations may be performed while a bean method is running.
 */
public abstract class Operations implements Serializable {

   /* Possible states during the execution of a bean method. */
   public static final int NOT_IN_BEAN_METHOD  = -1;
   /**
    * State values are distinct from each other but overlap the operation codes numerically, so a
    * state and an operation must never be passed in each other's place.
    */
   public static final int CONSTRUCTOR         = 0;
   public static final int EJB_CREATE          = 1;
   public static final int EJB_REMOVE          = 2;
   public static final int BUSINESS_METHOD     = 3;

   /* Possible operations that can be performed within a bean method. */
   public static final int GET_EJB_HOME            = 0;
   /**
    * Operation codes are dense from 0 to 10, so they can index a table of allowed operations per
    * state.
    */
   public static final int GET_EJB_LOCAL_HOME      = 1;
   public static final int GET_CALLER_PRINCIPAL    = 2;
   public static final int IS_CALLER_IN_ROLE       = 3;
   public static final int GET_EJB_OBJECT          = 4;
   public static final int GET_EJB_LOCAL_OBJECT    = 5;
   public static final int GET_ROLLBACK_ONLY       = 6;
   public static final int SET_ROLLBACK_ONLY       = 7;
   public static final int JNDI_ACCESS             = 8;
   public static final int EJB_ACCESS              = 9;
   public static final int RESOURCE_MANAGER_ACCESS = 10;

   /* Sets of operations, as bit masks over the operation codes, for the tables of the subclasses. */
   protected static final int HOMES = 1 << GET_EJB_HOME | 1 << GET_EJB_LOCAL_HOME;
   protected static final int OBJECTS = 1 << GET_EJB_OBJECT | 1 << GET_EJB_LOCAL_OBJECT;
   protected static final int CALLER = 1 << GET_CALLER_PRINCIPAL | 1 << IS_CALLER_IN_ROLE;
   protected static final int ROLLBACK = 1 << GET_ROLLBACK_ONLY | 1 << SET_ROLLBACK_ONLY;
   protected static final int ACCESS = 1 << JNDI_ACCESS | 1 << EJB_ACCESS | 1 << RESOURCE_MANAGER_ACCESS;
   /** Operation 11: getUserTransaction for session and message-driven beans. */
   protected static final int USER_TX = 1 << SessionOperations.GET_USER_TRANSACTION;

   /**
    * Checks whether an operation is allowed in the current method.
    * @param operation see the operation constants defined in this class for possible values.
    * @param methodType the type of the current method that is running.
    */
   public abstract void checkAllowedOperations (int operation, int methodType);

   /**
    * Throws IllegalStateException unless bit <code>operation</code> is set in
    * <code>allowed[methodType]</code>. Outside any bean method the container itself is calling,
    * and everything is allowed.
    */
   protected void checkAllowedOperations (int[] allowed, int operation, int methodType)
   {
      if (methodType == NOT_IN_BEAN_METHOD)
         return;
      if (methodType >= allowed.length || (allowed[methodType] & (1 << operation)) == 0)
         throw new IllegalStateException(RB.getString(Operations.class,
            "Operations.NotAllowed", getClass().getName(), new Integer(operation), new Integer(methodType)));
   }
}
