package solberel.util;

import java.io.Serializable;

/**
 * Class representing a hash element that has been removed
 * from the hash table.
 */
class FlatHashRemoved
        implements Serializable {

    /**
     * All marker instances compare equal, so one shared instance can serve as a tombstone and any
     * copy of it matches.
     */
    public boolean equals(Object o) {
        boolean rc = false;
        if (o != null) {
            rc = (o instanceof FlatHashRemoved);
        }
        return rc;
    }
}
