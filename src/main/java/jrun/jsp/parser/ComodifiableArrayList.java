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
     * Each override lowers modCount after the call to offset its increment, so open iterators do
     * not throw ConcurrentModificationException for these changes. Other mutators still trigger
     * it.
     */
    public void trimToSize() {
	super.trimToSize();
	modCount--;
    }

    public void ensureCapacity(int minCapacity) {
	super.ensureCapacity(minCapacity);
	modCount--;
    }

    public Object remove(int index) {
	Object o = super.remove(index);
	modCount--;
	return o;
    }

    public boolean addAll(Collection c) {
	boolean b = super.addAll(c);
	modCount--;
	return b;
    }

    protected void removeRange(int fromIndex, int toIndex) {
	super.removeRange(fromIndex, toIndex);
	modCount--;
    }
}
