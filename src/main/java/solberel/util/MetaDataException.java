/*
 * Exception for metadata failures that can wrap another throwable, which getNestedException
 * returns; getMessage combines both texts.
 */
package solberel.util;

public class MetaDataException extends Exception
{
    private Throwable nestedException;

    public MetaDataException( String message )
    {
        this( message, null );
    }

    public MetaDataException( Throwable nestedException )
    {
        this( null, nestedException );
    }

    public MetaDataException( String message, Throwable nestedException )
    {
        super( message );

        this.nestedException = nestedException;
    }

    /**
     * With both parts present the result is the message, then ": ", then the nested throwable's
     * toString; with no message only the nested text is returned.
     */
    public String getMessage()
    {
        String message = super.getMessage();

        if ( message == null )
            return( nestedException.toString() );

        if ( nestedException == null )
            return( message );

        return( message + ": " + nestedException.toString() );
    }

    public Throwable getNestedException()
    {
        return( nestedException );
    }
}
