package solberel.util;

import java.io.Serializable;

/**
 * A fast non-synchronized hash map. When multiple threads access a FastMap
 * instance concurrently, and at least one of the threads modifies the map
 * structurally, it must be synchronized externally. This is typically
 * accomplished by synchronizing on some object that naturally encapsulates
 * the map.
 */
public class FastMap
        implements Serializable {

    /** The initial table size. */
    protected final int _capacity;

    /** The entries table. */
    protected _Entry[] _entries;

    /** Size below which the table is reduced. */
    protected int _minSize;

    /** Size above which the table is enlarged. */
    protected int _maxSize;

    /** The map size. */
    protected int _size;

    /** Creates a map; with an initial capacity set to 10. */
    public FastMap() {
        this(10);
    }

    /**
     * Creates a map with the specified capacity.
     *
     * @param  capacity the initial capacity of the map.
     */
    public FastMap(int capacity) {
        // _capacity is kept for _clear() and as the size at or below which the table never
        // shrinks; a capacity of 0 leaves a zero-length table and the first _get would divide by
        // zero.
        _capacity = capacity;
        _adjust(capacity, 0);
    }

    /** Returns the size of the self map. */
    public final int _size() {
        return _size;
    }

    /** Returns the iterator of this map. */
    public final _Iterator _iterator() {
        return new _Iterator();
    }

    /**
     * Gets the value mapped to the specified key in this map.
     *
     * @param k key of which mapped value is to be gotten.
     */
    public Object _get(Object k) {
        if (k != null) {
            _Entry[] entries = _entries;
            // Masking the sign bit keeps the index non-negative even when hashCode() is negative;
            // a null key is never stored, so it always reads as absent.
            _Entry e = entries[(k.hashCode() & 0x7FFFFFFF) % entries.length];
            while (e != null) {
                if (e._key.equals(k)) {
                    return e._value;
                }
                e = e._next;
            }
        }
        return null;
    }

    /**
     * Puts the specified key/value in this map.
     *
     * @param k key to which the value is mapped.
     * @param v value mapped to the key.
     * @return the previous value mapped to the key; <code>null</code>
     *         if the key was previously absent.
     */
    public Object _put(Object k, Object v) {
        if (k != null) {
            _Entry[] entries = _entries;
            int hashIndex = (k.hashCode() & 0x7FFFFFFF) % entries.length;
            _Entry e = entries[hashIndex];
            while (e != null) {
                if (e._key.equals(k)) { // Key already mapped.
                    Object prevValue = e._value;
                    e._value = v;
                    return prevValue;
                }
                e = e._next;
            }
            // If the threshold is reached, rehash or/and create a new entry.
            if (++_size > _maxSize) {
                // _adjust only allocates an empty table, so _rehash has to move the old chains
                // into it before the new index is worked out against the new length.
                _adjust(entries.length * 2 + 1, _size);
                entries = _rehash(entries);
                hashIndex = (k.hashCode() & 0x7FFFFFFF) % entries.length;
            }

            k = _wrap(k); // Wrap the cached objects.

            // A new entry goes at the head of its chain. The return value is null even on insert,
            // because only the replace branch has an earlier value to give back.
            entries[hashIndex] = new _Entry(k, v, entries[hashIndex]);
        }
        return null;
    }

    /**
     * Removes the entry associated to the specified key in this map.
     *
     * @param k key for which the entry is removed.
     * @return the value previously associated to the specified key.
     */
    public Object _remove(Object k) {
        if (k != null) {
            _Entry[] entries = _entries;
            int hashIndex = (k.hashCode() & 0x7FFFFFFF) % entries.length;
            _Entry prev = null;
            for (_Entry e = entries[hashIndex]; e != null; e = e._next) {
                if (e._key.equals(k)) {
                    if (prev == null) { // Head of the list.
                        entries[hashIndex] = e._next;
                    } else {
                        prev._next = e._next;
                    }
                    // Check for table adjust.
                    if (--_size < _minSize) {
                        // Shrinking goes to (length-1)/2, the inverse of length*2+1, so 21 slots
                        // come back to 10. This runs after the entry has been unlinked, so the
                        // removed entry is not moved.
                        _adjust((entries.length - 1) / 2, _size);
                        _rehash(entries); // Reduces the table.
                    }
                    return e._value;
                }
                prev = e;
            }
        }
        return null;
    }

    /** Empties this map. */
    public void _clear() {
        if (_size != 0) {
            // This allocates a fresh table of the initial capacity rather than nulling the old one
            // slot by slot.
            _adjust(_capacity, 0); // Speed up GC. Better than looping on [null].
        }
    }

    // Allocate a new table and maintains load balance.
    // Does not rehash the content to speed up incremental capacity increase.
    protected final void _adjust(int newSize, int size) {
        _entries = new _Entry[newSize];
        _size = size;
        _maxSize = newSize * 3 / 4; // Rehash when > 75% full.
        // _minSize stays 0 until the table has grown past _capacity, so the table never drops
        // below its initial size. At 21 slots it is 5, and 4 entries would shrink it.
        _minSize = (newSize <= _capacity) ? 0 : newSize / 4;
        // Reduce when < 25% full.
    }

    /**
     * This moves every entry of the given table into the current _entries, reusing the entry
     * objects and reversing the order within each chain. The caller must already have allocated
     * the target through _adjust.
     */
    protected final _Entry[] _rehash(_Entry[] entries) {
        _Entry[] newEntries = _entries;
        for (int i = entries.length; i-- > 0; ) {
            _Entry e = entries[i];
            while (e != null) {
                int index = (e._key.hashCode() & 0x7FFFFFFF) % newEntries.length;
                _Entry next = e._next;
                e._next = newEntries[index]; // Insert e in head.
                newEntries[index] = e;
                e = next;
            }
        }
        return newEntries;
    }

    /**
     * Wraps the specified object into cached object for primitive types.
     */
    Object _wrap(Object key) {
        return key;
        // By default do not use cached objects.
    }

    public String toString() {
        String nl = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        sb.append("FastMap(");
        sb.append(nl);
        sb.append("\t " + super.toString());
        sb.append(nl);
        for (int i = 0; i < _entries.length; i++) {
            if (_entries[i] != null) {
                sb.append("\t _Entry" + i + "(" + _entries[i] + ")");
                sb.append(nl);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    // _Entry (key, value) with links to next _Entry instance.
    public final class _Entry
            implements Serializable {

        public final Object _key;
        public Object _value;
        public _Entry _next;

        public _Entry(Object key, Object value, _Entry next) {
            _key = key;
            _value = value;
            _next = next;
        }

        public String toString() {
            String nl = System.getProperty("line.separator");
            StringBuffer sb = new StringBuffer();
            sb.append("_Entry(");
            sb.append(nl);
            sb.append("\t " + super.toString());
            sb.append(nl);
            for (_Entry entry = this; entry != null; entry = entry._next) {
                sb.append("\t " + entry._key + ": " + entry._value + nl);
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /** Provides iteration support. */
    public class _Iterator
            implements Serializable {

        private int _count;
        private int _index = -1;
        private _Entry _entry;
        private _Entry _previous;

        /** Returns true if there is a next entry; false otherwise. */
        public boolean _hasNext() {
            // The _hasNext check is only a count. Changes made through _put or _remove during
            // iteration are not detected.
            return _count < _size;
        }

        /** Moves to the next entry; returns false if no more entry. */
        public boolean _iterate() {
            if (_count++ < _size) {
                // After _remove, _entry is null and _previous holds the predecessor, or is null if
                // the removed entry was a chain head, so iteration resumes from the right point.
                _Entry entry = (_entry == null) ? _previous : _entry;
                if ((entry == null) || (entry._next == null)) {
                    // Moves to the next entry chain.
                    int i = _index;
                    _Entry[] entries = _entries;
                    // This scans forward to the next non-empty slot. It relies on _count being
                    // below _size to guarantee such a slot exists, and would run off the array
                    // otherwise.
                    while ((entry = entries[++i]) == null)
                        ;
                    _index = i;
                } else {
                    entry = entry._next;
                }
                _entry = entry;
                return true;
            } else {
                _entry = null;
                return false;
            }
        }

        /** Removes current entry argument of the map. */
        public void _remove() {
            if (_entry != null) {
                _Entry entry = _entries[_index];
                if (entry == _entry) {
                    // _index is decremented so that the next _iterate, finding no current entry,
                    // rescans this same slot, which now starts with the removed entry's successor.
                    _entries[_index--] = _entry._next;
                    _previous = null;
                } else {
                    while (entry._next != _entry)
                        entry = entry._next;
                    entry._next = _entry._next;
                    _previous = entry;
                }
                _entry = null;
                _count--;
                // The map count and the iterator count drop together, so that _hasNext stays
                // consistent.
                _size--;
            } else {
                throw new IllegalStateException();
            }
        }

        /** Returns the current entry's key. */
        public Object _key() {
            if (_entry != null) {
                return _entry._key;
            } else {
                throw new IllegalStateException();
            }
        }

        /** Returns the current entry's value. */
        public Object _value() {
            if (_entry != null) {
                return _entry._value;
            } else {
                throw new IllegalStateException();
            }
        }
    }
}
