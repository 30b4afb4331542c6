package jrun.jsp.parser;

import java.util.ArrayList;
import java.util.Collection;

// This class lets the overridden modifications on an ArrayList
// co-occur with iteration over it
class ComodifiableArrayList extends ArrayList {

    public ComodifiableArrayList(int cap) {
	super(cap);
    }

    /**
     * Each override restores modCount after the call, so open iterators do not throw
     * ConcurrentModificationException for these changes. Other mutators still trigger it.
     */
    public boolean add(Object o) {
	int m = modCount;
	boolean b = super.add(o);
	modCount = m;
	return b;
    }

    public void trimToSize() {
	int m = modCount;
	super.trimToSize();
	modCount = m;
    }

    public void ensureCapacity(int minCapacity) {
	int m = modCount;
	super.ensureCapacity(minCapacity);
	modCount = m;
    }

    public Object remove(int index) {
	int m = modCount;
	Object o = super.remove(index);
	modCount = m;
	return o;
    }

    public boolean addAll(Collection c) {
	int m = modCount;
	boolean b = super.addAll(c);
	modCount = m;
	return b;
    }

    protected void removeRange(int fromIndex, int toIndex) {
	int m = modCount;
	super.removeRange(fromIndex, toIndex);
	modCount = m;
    }
}
