/*
 * Walks an array once from index zero and hands out each element in order; a null array acts as an
 * empty one.
 */
package solberel.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array.
 */
public class ObjectArrayEnumeration implements Enumeration, Serializable
{
    /**
     * The reference is kept, not copied, so later changes to the array show through.
     */
    private Object[] elements;
    private int index;

    public ObjectArrayEnumeration()
    {
        this(new Object[0]);
    }

    public ObjectArrayEnumeration(Object[] elements)
    {
        // Null becomes an empty array, so hasMoreElements returns false instead of throwing.
        this.elements = elements == null ? new Object[0] : elements;
    }

    public boolean hasMoreElements()
    {
        return index < elements.length;
    }

    public Object nextElement()
    {
        // Past the end it throws, as Enumeration requires: a two-element array throws on the third
        // call.
        if (index >= elements.length)
            throw new NoSuchElementException();
        return elements[index++];
    }
}
