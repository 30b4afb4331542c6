/*
 * Enumerates the values array using the position and the hasMoreElements check inherited from the
 * key enumerator, so each call reads values at that position and advances it.
 */
package solberel.util;

import java.util.NoSuchElementException;

/**
 * Fast Enumeration for values in the hashtable.
 */
class FlatHashValuesEnumerator extends FlatHashKeyEnumerator {
    /**
     * Parallel to the keys array passed to super: FlatHashtable.elements passes its keys and
     * values, where values[i] belongs to keys[i].
     */
    protected Object[] values;

    FlatHashValuesEnumerator(Object keys[], Object values[]) {
        super(keys);
        this.values = values;
    }

    public Object nextElement() {
        if (hasMoreElements()) {
            return values[enumPos++];
        }
        throw new NoSuchElementException(Integer.toString(enumPos));
    }
}
