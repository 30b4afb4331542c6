/*
 * Creates a DBInvoker from the class name registered in ClassMappings under the upper-cased type
 * plus the DBINVOKER suffix, and falls back to GenericDBInvoker when no name is registered or the
 * class is not found.
 */
package solberel.persistence.greylock;

public class DBInvokerFactory {
    
    public static DBInvoker getInvoker(String type) throws Exception {
        
        try {
            // For type db2 the key is DB2_DBINVOKER; a null type throws NullPointerException here,
            // which the catch does not handle.
            String className = (String)ClassMappings.mappings.
                                        get(type.toUpperCase() + 
                                            ClassMappings.DBINVOKER);
            if (className == null)
                return new GenericDBInvoker();
            Class cls = Class.forName(className);
            return (DBInvoker)cls.newInstance();
        } catch (ClassNotFoundException e) {
            return new GenericDBInvoker();
        }
    }
}
