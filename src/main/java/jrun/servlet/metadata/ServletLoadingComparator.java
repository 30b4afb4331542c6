/*
 * Orders servlets for startup: servlets with a load-on-startup value come first in ascending value
 * order, and servlets without one come after them, ordered by identity hash code.
 */
package jrun.servlet.metadata;

import java.util.Comparator;

class ServletLoadingComparator implements Comparator {
        
    public int compare(Object o1, Object o2) {
        ServletMetaData servlet1 = (ServletMetaData)o1;
        ServletMetaData servlet2 = (ServletMetaData)o2;
        
        if (servlet1 == servlet2) {
            return 0;
        }
        
        // A servlet counts as having a value whenever its value is not -1, so other negatives such
        // as -5 still sort first; for example, values 2, 0 and none give the order 0, 2, none.
        if (!servlet1.hasLoadOnStartup() && !servlet2.hasLoadOnStartup()) {
            return tieBreak(servlet1, servlet2);
        } 
        
        if (servlet1.hasLoadOnStartup() && !servlet2.hasLoadOnStartup()) {
            return -1;
        }
        
        if (!servlet1.hasLoadOnStartup() && servlet2.hasLoadOnStartup()) {
            return 1;
        }
        
        int l1 = servlet1.getLoadOnStartup(); 
        int l2 = servlet2.getLoadOnStartup(); 
        
        // Equal values are ordered by identity, so a TreeSet never treats two distinct servlets as
        // duplicates and keeps both.
        if (l1 < l2) {
            return -1;
        } else if (l1 > l2) {
            return 1;
        } else {
            return tieBreak(servlet1, servlet2);
        }
    }

    /**
     * Identity hash codes depend on the objects rather than their contents, so the relative order
     * of tied servlets can differ from one run to the next.
     */
    private int tieBreak(Object o1, Object o2) {
        int h1 = System.identityHashCode(o1);
        int h2 = System.identityHashCode(o2);
        return (h1 < h2) ? -1 : 1;
    }

}
