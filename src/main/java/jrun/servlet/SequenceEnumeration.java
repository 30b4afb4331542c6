package jrun.servlet;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * SequenceEnumeration-- combine multiple enumerations into one
 */
final class SequenceEnumeration implements Enumeration
{
    /**
     * Always two slots; a single non-null input goes in slot 1 so both cases share the same walk.
     */
    private Enumeration enumerations[] = new Enumeration[2];
    private int pos;	/* current enumeration position */

    /**
     * Create an enumeration
     * @param e1 The first enumeration to be added
     * @param e2 The second enumeration to be added
     */
    public SequenceEnumeration ( final Enumeration e1, final Enumeration e2 )
    {
        // Null inputs are treated as empty, so callers may pass null for either one.
        if ( ( e1 == null ) || ( e2 == null ) )
        {
            if ( e1 != null )
            {
                enumerations[1] = e1;
                // Starting at 1 skips the empty slot 0, which would otherwise throw
                // NullPointerException in hasMoreElements.
                pos = 1;
            }
            else if ( e2 != null )
            {
                enumerations[1] = e2;
                pos = 1;
            }
            else
            {
                // Both null: pos starts at the end, so the sequence is empty from the start.
                pos = 2;
            }
        }
        else
        {
            enumerations[0] = e1;
            enumerations[1] = e2;
            pos = 0;
        }
    }

    public boolean hasMoreElements()
    {
        // Advances past exhausted enumerations; pos never moves backward, so each one is drained
        // in order.
        while ( pos < enumerations.length )
        {
            if ( enumerations[pos].hasMoreElements() )
                break;
            pos++;
        }

        return ( pos < enumerations.length );
    }

    public Object nextElement()
    {
        // Calling hasMoreElements first moves pos onto a non-empty enumeration before reading.
        if ( !hasMoreElements() )
            throw new NoSuchElementException();

        return enumerations[pos].nextElement();
    }

}
