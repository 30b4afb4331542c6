package solberel.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Guards against recursion: each thread keeps the objects it has entered and not yet left.
 */
public class BreadCrumbs
{
    private ThreadLocal entered = new ThreadLocal();

    /** False when this thread has already entered the object further up its call chain. */
    public boolean enter(Object o)
    {
        Set set = (Set) entered.get();
        if (set == null) {
            set = new HashSet();
            entered.set(set);
        }
        // Entries are compared with equals and hashCode, so two equal objects count as one entry.
        return set.add(o);
    }

    public void leave(Object o)
    {
        Set set = (Set) entered.get();
        // Leaving an object that was never entered does nothing.
        if (set != null)
            set.remove(o);
    }
}
