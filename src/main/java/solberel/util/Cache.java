package solberel.util;

/**
 * A bounded cache that fills itself: a key not yet held is fetched once through
 * {@link #fetch}, and the least recently used entries make room for new ones.
 */
public abstract class Cache
{
    private static final Object NULL = new Object();

    private int max;
    private LRUCache entries;

    public Cache(int max)
    {
        this.max = max;
        entries = new LRUCache(max);
    }

    /**
     * Because this method is synchronized, fetch runs under the lock, once for each missing key at
     * a time.
     */
    public synchronized Object get(Object key)
    {
        Object value = entries.get(key);
        if (value == null) {
            value = fetch(key);
            // A fetched null is held as NULL, so the key finds an entry and is not fetched again.
            entries.put(key, value == null ? NULL : value);
        }
        return value == NULL ? null : value;
    }

    public synchronized void clear()
    {
        entries = new LRUCache(max);
    }

    /** Gives the value of a key the cache doesn't hold. */
    protected abstract Object fetch(Object key);
}
