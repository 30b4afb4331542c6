/*
 * Checked exception raised when a type name cannot be resolved; it keeps that name so a caller can
 * read it back through getTypeName.
 */
package solberel.persistence.greylock;

public class NoSuchTypeException extends Exception
{
    String _typeName;
    
    /**
     * Creates new <code>NoSuchTypeException</code> for the given type name.
     */
    public NoSuchTypeException( String tname ) 
    {
        super( "No such type: " +  tname );
        // The name is kept in its own field so callers need not parse it out of the message.
        _typeName = tname;
    }
    
    public NoSuchTypeException( String tname, Throwable th ) 
    {
        super( "No such type: " +  tname );
        _typeName = tname;
    }
    
    public String getTypeName()
    {
        return _typeName;
    }
    
}
