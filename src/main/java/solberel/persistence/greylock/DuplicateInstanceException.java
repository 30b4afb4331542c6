package solberel.persistence.greylock;

/**
 * <code>DuplicateInstanceException</code> used when an attempt is made
 * to use an id for an object when that id already exists.
 */
public class DuplicateInstanceException extends ObjectPersistenceException
{      
    /**
     * The id and type are passed to ObjectPersistenceException unchanged.
     */
    public DuplicateInstanceException(String id, String type)
    {
        super (id, type);
    }

    /**
     * The cause is kept along with the id and type.
     */
    public DuplicateInstanceException(String id, String type, Throwable e)
    {
        super (id, type, e);
    }           
}
