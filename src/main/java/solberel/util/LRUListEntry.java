/*
 * Doubly linked list node pairing a key with its value.
 */
package solberel.util;

class LRUListEntry {
  LRUListEntry next;
  LRUListEntry prev;
  Object value;
  Object key;

  public String toString() {
    return key + "=" + value;
  }

}
