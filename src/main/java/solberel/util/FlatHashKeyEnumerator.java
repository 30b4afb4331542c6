package solberel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Fast Enumeration for keys in the hashtable: skips the empty and removed slots.
 */
class FlatHashKeyEnumerator implements Enumeration {
    protected Object[] keys;
    protected int enumPos;

    FlatHashKeyEnumerator(Object keys[]) {
        // The array is walked as it stands; no copy is made.
        this.keys = keys;
    }

    /** Moves to the next slot that holds a key, without taking it. */
    public boolean hasMoreElements() {
        // Empty slots and REMOVED slots are skipped. REMOVED is compared with equals.
        while (enumPos < keys.length
               && (keys[enumPos] == null || FlatHashtable.REMOVED.equals(keys[enumPos])))
            enumPos++;
        return enumPos < keys.length;
    }

    public Object nextElement() {
        if (hasMoreElements()) {
            return keys[enumPos++];
        }
        // The message is the position reached, which is keys.length.
        throw new NoSuchElementException(Integer.toString(enumPos));
    }
}
