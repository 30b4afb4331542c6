package solberel.util;

import java.util.Enumeration;

/**
 * This class is used to implement a simple LRU (Least Recently Used)
 * cache.  If the cache entry limit is reached, the oldest element
 * (i.e. the LRU element) will be removed.
 * When an item is replaced in the cache, the previous value is returned.
 *
 */
public class LRUCache extends FastHashtable {
  /**
   * Doubly linked recency list: head is the most recently used entry and tail the least. The
   * superclass maps each key to its list entry.
   */
  private LRUListEntry head;
  private LRUListEntry tail;
  private int maxSize = 0;
  /**
   * purgeSize entries are evicted at once each time size exceeds maxSize. With maxSize 10 and
   * purgeSize 3, the 11th put leaves 8 entries.
   */
  private int purgeSize = 1;

  /**
   * Creates a new LRUCache.
   *
   * @param maxSize the maximum number of elements that will be stored in cache.
   */
  public LRUCache(int maxSize) {
    this(maxSize, 1);
  }

  /**
   * Creates a new LRUCache.
   *
   * @param maxSize the maximum number of elements that will be stored in cache.
   * @param purgeSize the number of elements to remove from cache when maxSize
   *        has been reached.
   */
  public LRUCache(int maxSize, int purgeSize) {
    this.maxSize = maxSize;
    this.purgeSize = purgeSize;
  }

  /**
   * Inserts an item into the cache.  If the item has been set before,
   * the old value is replaced with the new value.
   *
   * @param key key of item to cache.
   * @param value value of item to cache.
   */
  public Object put(Object key, Object value) {
    // Replacing an existing key keeps its recency position and never triggers a purge.
    LRUListEntry oldEntry = (LRUListEntry)super.get(key);
    Object oldValue = null;
    if (oldEntry != null) {
      oldValue = oldEntry.value;
      oldEntry.value = value;
      oldEntry.key = key;
    } else {
      LRUListEntry entry = new LRUListEntry();
      entry.value = value;
      entry.key = key;
      super.put(key, entry);
      // A new entry goes to the head before the purge, so it cannot be the one evicted unless
      // purgeSize reaches the whole size.
      setMostRecentlyUsed(entry);
      if (tail == null) {
        tail = entry;
      }
      if (size() > maxSize) {
        purgeLRUElements();
      }
    }
    return oldValue;
  }

  /**
   * Returns the element with the specified key.  If the key is not
   * in the cache, null is returned.
   *
   * @param key key of item to lookup.
   * @return the element with the specified key.
   */
  public Object get(Object key) {
    // First Check to see if it's the MostRecentlyUsed element
    if (head != null && key == head.key) {
      return head.value;
    }

    // Else check the rest of the list
    LRUListEntry entry = (LRUListEntry)super.get(key);
    if (entry != null) {
      setMostRecentlyUsed(entry);
      return entry.value;
    }
    return null;
  }

  /**
   * Removes and returns an item from the cache.
   *
   * @param key key of item to remove from cache.
   * @return the item to remove.
   */
  public Object remove(Object key) {
    LRUListEntry entry = (LRUListEntry)super.remove(key);
    if (entry != null) {
      // head and tail are adjusted before neighbours are relinked, so the list stays consistent
      // when removing the only entry.
      if (entry == head)
        head = entry.next;
      if (entry == tail)
        tail = entry.prev;
      if (entry.prev != null)
        entry.prev.next = entry.next;
      if (entry.next != null)
        entry.next.prev = entry.prev;
      return entry.value;
    }
    return null;
  }

  /**
   * Returns the numer of entries in the cache.
   *
   * @return the numer of entries in the cache.
   */
  public int size() {
    return super.size();
  }

  /**
   * Returns the maximum number of entries in the cache.
   *
   * @return the maximum number of entries in the cache.
   */
  public int getMaxSize() {
    return maxSize;
  }

  /**
   * Returns the number of entries to remove when the maximum cache size
   * has been reached.
   *
   * @return the number of entries to remove when the maximum cache size
   * 	has been reached.
   */
  public int getPurgeSize() {
    return purgeSize;
  }


  /**
   * Subclasses can override this method to add specific processing when
   * LRU element is going to be removed.
   *
   * @param key The cache entry's key.
   * @param value The cache entry's value.
   */
  protected void handleLRUElementPurged(Object key, Object value) {
  }


  private void dump() {
    if (tail != null)
      System.out.println("LRUCache size: " + size());
    if (tail != null)
      System.out.println("LRUCache maxSize: " + maxSize);
    if (tail != null)
      System.out.println("LRUCache purgeSize: " + purgeSize);
    if (head != null)
      System.out.println("LRUCache head: " + head.key);
    if (tail != null)
      System.out.println("LRUCache tail: " + tail.key);
    LRUListEntry entry = head;
    int i = 0;
    while (entry != null) {
      System.out.println("LRUCache entry[" + i + "]: " + entry.key + "=" + entry.value);
      entry = entry.next;
      i++;
    }
  }


  /**
   * Eviction goes through remove(), so list links and the table stay in step. The hook runs after
   * the entry is gone.
   */
  private void purgeLRUElements() {
    for (int i = 0; (i < purgeSize) && (tail != null); i++) {
      Object key = tail.key;
      Object value = tail.value;
      remove(tail.key);
      handleLRUElementPurged(key, value);
    }
  }


  private void setMostRecentlyUsed(LRUListEntry entry) {
    // Already the most recently used entry
    if (entry == head) {
      return;
    }

    // An entry with no prev is either the head, which returned above, or a new entry not yet in
    // the list.
    if (entry.prev != null) {
      entry.prev.next = entry.next;
      if (entry == tail) {
        tail = entry.prev;
        // The new tail is cut off here because its old next was the entry now moving to the front.
        tail.next = null;
      }
    }

    if (entry.next != null) {
      entry.next.prev = entry.prev;
    }

    entry.prev = null;
    entry.next = head;

    if (head != null)
      head.prev = entry;

    head = entry;

  }


  public Enumeration elements() {
    return new LRUEnumerator(false);
  }

  public Enumeration keys() {
    return new LRUEnumerator(true);
  }

  /**
   * The enumerator walks hashtable order, not recency order, and unwraps list entries to return
   * the stored values.
   */
  public class LRUEnumerator extends FastHashtable.HashEnumerator {

    public LRUEnumerator(boolean keylist) {
      super(keylist);
    }

    public Object nextElement() {
      // moves to the next entry (or throws at the end), as the table's enumerator does
      super.nextElement();
      if (_isKeylist) {
        return _iter._key();
      } else {
        return ((LRUListEntry)_iter._value()).value;
      }
    }
  }

}
