/*
 * Schema subclass that only passes the vendor string to AbstractDBSchema.
 */
package solberel.persistence.greylock;

public class CloudscapeDBSchema extends AbstractDBSchema{
    
    public CloudscapeDBSchema(String dbVendor) throws Exception {
        super(dbVendor);
    }
}
