/*
 * Schema subclass that only passes the vendor string to AbstractDBSchema.
 */
package solberel.persistence.greylock;

public class DB2DBSchema extends AbstractDBSchema{
    
   public DB2DBSchema(String dbVendor) throws Exception {
        super(dbVendor);
    } 
}
