package solberel.persistence.greylock;

/**
 * Keeps the id that was not found so callers can report it.
 */
public class NoSuchInstanceException extends DBException
{
    
    String _id;
    
    /**
     * Creates new <code>NoSuchInstanceException</code> for the given instance id.
     */
    public NoSuchInstanceException( String id ) 
    {
        // The message shows the id as given, so a null id appears as the text "null".
        super( "No such instance: " + id );
        _id = id;
        
    }
 
            
    /**
     * Gets key identifier.
     */
    public String getId()
    {
        return _id;
    }
}
