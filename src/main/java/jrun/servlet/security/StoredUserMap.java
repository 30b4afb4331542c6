package jrun.servlet.security;

import java.util.HashMap;
import java.util.Iterator;

/**
 *  A map of stored users whose iterator walks its keys
 *  through a StoredUserIterator.
 */
class StoredUserMap extends HashMap {

    public StoredUserMap() {
	super();
    }
   

    /**
     * A separate method, not an override: HashMap has no iterator(). It wraps the key iterator, so
     * values are not visited.
     */
    public Iterator iterator() {
	return new StoredUserIterator(super.keySet().iterator());
    }

}
