package solberel.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Fast java.util.Hashtable implementation using open addressing.
 * The load factor is 0.75.
 * It doesnt check keys for null for performance.
 */
public class FlatHashtable extends Hashtable {

    protected Object[] keys;
    protected Object[] values;
    protected static final Object REMOVED = new FlatHashRemoved();
    /**
     * The threshold is expressed in sixteenths: 12/16 = 0.75, applied as (12*length)>>4. For 11
     * slots that is 8.
     */
    protected static final int loadFactor = 12;

    protected int size, removed;

    /**
     * Constructs a new, empty hashtable with a default capacity and load
     * factor, which is <code>(11,0.75)</code>.
     */
    public FlatHashtable() {
        this(11);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial capacity
     * and default load factor, which is <code>0.75</code>.
     *
     * @param capacity the initial capacity of the hashtable.
     */
    public FlatHashtable(int capacity) {
        // The inherited Hashtable storage is kept minimal; all data lives in the keys and values
        // arrays. A capacity of 0 would make find() divide by zero.
        super(1);
        // init the capacity here
        values = new Object[capacity];
        keys = new Object[capacity];
        size = 0;
        removed = 0;
    }

    protected synchronized int find(Object key) {
        int hash = key.hashCode();
        int i = ((hash & 0x7fffffff) % keys.length);
        int attempts = 0;
        // find returns the slot holding key or the first empty slot on the probe path. Tombstones
        // are skipped, not reused, so put never fills a removed slot.
        while (attempts++ < keys.length) {
            Object k = keys[i];
            if (k == null) {
                return i;
            } else if (!k.equals(REMOVED) && (k == key || k.equals(key))) {
                return i;
            } else {
                // The next probe mixes the current index, the attempt count and the hash. This can
                // revisit slots, which is why a bounded linear scan follows.
                hash = ((i << 1) ^ attempts ^ hash);
                i = ((hash & 0x7fffffff) % keys.length);
            }
        }
        // fall back to a linear scan
        while (true) {
            // If no slot is null or matching after one full pass, IllegalStateException is thrown.
            // This should not happen while size plus removed stays below capacity.
            if (attempts-- <= 0) {
                throw new IllegalStateException();
            }
            Object k = keys[i];
            if (k == null) {
                break;
            } else if (!k.equals(REMOVED) && (k == key || k.equals(key))) {
                break;
            }
            i = (i + 1) % keys.length;
        }
        return i;
    }


    /**
     * Returns the value mapped to the specified key in this hashtable.
     *
     * @param k the key.
     * @return the value mapped to the specified key in this hashtable; <code>null</code>
     *         if the key is absent in this hashtable.
     */
    public synchronized Object get(Object k) {
        if (size == 0) return null;
        int i = find(k);
        if (keys[i] != null) {
            return values[i];
        } else {
            return null;
        }
    }

    /**
     * Increases the capacity of this hashtable. This method is called when
     * the table load factor increases the predefined <code>loadFactor</code>.
     * This method is also called when the table contains an excessive number
     * of removed entries.
     */
    protected synchronized void rehash() {
        Object[] oldKeys = keys;
        Object[] oldValues = values;

        // If tombstones rather than live entries pushed the table over its threshold, it is
        // rebuilt at the same length; otherwise it grows to 2n+1.
        if (size < (loadFactor * values.length) >> 4) { //only removed
            // keep the size

            keys = new Object[keys.length];
            values = new Object[keys.length];
        } else {
            keys = new Object[oldKeys.length * 2 + 1];
            values = new Object[oldKeys.length * 2 + 1];
        }

        removed = 0;

        for (int i = 0; i < oldKeys.length; i++) {
            if ((oldKeys[i] != null) && (!oldKeys[i].equals(REMOVED))) {
                // find works against the new, still-filling arrays, so each old key lands in a
                // free slot of the new table.
                int newindex = find(oldKeys[i]);
                keys[newindex] = oldKeys[i];
                values[newindex] = oldValues[i];
            }
        }
    }

    /**
     * Maps the specified key and value in this hashtable.
     *
     * @param key the key.
     * @param value value to be mapped to the specified key.
     * @return the previous value associated to the specified key or <code>null</code>
     *         if the key was absent from the hashtable.
     * @see #get(Object)
     */
    public synchronized Object put(Object key, Object value) {
        int i = find(key);
        Object old = values[i];

        if (keys[i] == null) {
            keys[i] = key;
            values[i] = value;
            // Tombstones count toward the load, so heavy removal triggers a rebuild that clears
            // them.
            if (++size + removed > (loadFactor * keys.length) >> 4) {
                rehash();
            }
        } else {
            values[i] = value;
        }
        return old;
    }

    /**
     * Removes the entry associated with the specified key in this hashtable.
     *
     * @param key the key used for finding the entry to be removed.
     * @return The value associated with the specified key or <code>null</code>
     *         if the key was absent from the hashtable.
     */
    public synchronized Object remove(Object key) {
        int i = find(key);
        Object old = null;
        if (keys[i] != null) {
            old = values[i];
            keys[i] = REMOVED;
            values[i] = null;
            size--;
            removed++;

            // If the only occupied slot was just removed, it is reset directly; otherwise clear()
            // wipes all tombstones.
            if (size == 0) {
                if (removed == 1) {
                    keys[i] = null;
                    removed = 0;
                } else {
                    clear();
                }
            }
        }
        return old;
    }

    /**
     * Returns <code>true</code> if this hashtable contains the specified key in this
     * table; <code>false</code> otherwise.
     *
     * @param key the key whose presence is to be tested in this hashtable
     */
    public synchronized boolean containsKey(Object key) {
        if (size > 0) {
            int i = find(key);
            // This tests the value slot, not the key slot, so a key mapped to a null value reads
            // as absent.
            return ((values[i] != null) && (!values[i].equals(REMOVED)));
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if this hashtable contains the specified value;
     * <code>false</code> otherwise.
     *
     * @param value the value whose presence is to be tested in this hashtable.
     */
    public synchronized boolean contains(Object value) {
        if (size > 0) {
            for (int i = 0; i < keys.length; ) {
                if ((keys[i] != null) && (!keys[i].equals(REMOVED))) {
                    // i is advanced inside the call, so both branches move forward exactly one
                    // slot. A null value argument throws NullPointerException.
                    if (value.equals(values[i++])) {
                        return true;
                    }
                } else {
                    i++;
                }
            }
        }
        return false;
    }

    /** Empties this hashtable. */
    public synchronized void clear() {
        if (size + removed > 0) {
            for (int i = 0; i < keys.length; i++) {
                keys[i] = null;
                values[i] = null;
            }
            size = 0;
            removed = 0;
        }
    }

    /**
     * Returns the size of this hashtable.
     */
    public int size() {
        return size;
    }

    /**
     * Returns <code>true</code> if the size of this hashtable is zero; <code>false</code>
     * otherwise.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns an enumeration of the keys contained in this hashtable.
     *
     * @see #elements
     */
    public Enumeration keys() {
        // The enumerators share the live arrays, and a rehash swaps them out, so an existing
        // enumeration keeps seeing the old arrays.
        return new FlatHashKeyEnumerator(keys);
    }

    /**
     * Returns an enumeration of the values contained in this hashtable.
     *
     * @see #keys
     */
    public Enumeration elements() {
        return new FlatHashValuesEnumerator(keys, values);
    }

    public Set keySet() {
        return copy().keySet();
    }

    public Set entrySet() {
        return copy().entrySet();
    }

    public Collection values() {
        return copy().values();
    }

    public boolean equals(Object o) {
        return copy().equals(o);
    }

    public int hashCode() {
        return copy().hashCode();
    }

    /** The clone has arrays of its own, so a change to either leaves the other as it was. */
    public synchronized Object clone() {
        FlatHashtable clone = (FlatHashtable)super.clone();
        clone.keys = (Object[])keys.clone();
        clone.values = (Object[])values.clone();
        return clone;
    }

    /**
     * A map of the entries, for the views and comparisons above, which the inherited Hashtable
     * storage cannot answer; a change made through a view does not reach this table.
     */
    private synchronized HashMap copy() {
        HashMap copy = new HashMap();
        for (int i = 0; i < keys.length; i++) {
            if ((keys[i] != null) && (!keys[i].equals(REMOVED))) {
                copy.put(keys[i], values[i]);
            }
        }
        return copy;
    }

    /**
     * Returns the String representation for this hashtable.
     */
    public synchronized String toString() {
        StringBuffer out = new StringBuffer();
        out.append('{');
        for (int i = 0; i < keys.length; i++) {
            if ((keys[i] != null) && (!keys[i].equals(REMOVED))) {
                out.append(keys[i].toString());
                out.append("={");
                out.append(String.valueOf(values[i]));
                out.append('}');

                // i is always below keys.length here, so a comma follows every entry, including
                // the last.
                if (i < keys.length) {
                    out.append(',');
                }
            }
        }
        out.append('}');
        return out.toString();
    }
}
