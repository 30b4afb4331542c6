/*
 * Concrete schema that only forwards the vendor name to AbstractDBSchema.
 */
package solberel.persistence.greylock;

public class GenericDBSchema
        extends AbstractDBSchema
{

    public GenericDBSchema (String vendor)
            throws Exception
    {
        super (vendor);
    }
}
