package jrun.ejb.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implements a simple Enumeration wrapper around ArrayList
 */

public class SerializableEnumeration extends ArrayList implements Enumeration {
  /**
   * Cursor for the enumeration; it only moves forward and is not reset by later list changes.
   */
  private int index = 0;
  /**
   * Constructor calls no argument constructor for ArrayList
   */
  public SerializableEnumeration() {
    super();
  }
  /**
   * Constructor calls ArrayList constructor with collection
   * @param c the elements to enumerate
   */
  public SerializableEnumeration(Collection c) {
    super(c);
  }
  /**
   * Constructor calls ArrayList constructor with initial capacity
   * @param initialCapacity
   */
  public SerializableEnumeration(int initialCapacity) {
    super(initialCapacity);
  }
  /**
   * Determines if there are more elements in the collection
   * @return true if there are more elements in
   * the collection, otherwise false
   */
  public boolean hasMoreElements() {
    return index < size();
  }
  /**
   * Returns the next element in the collection.
   * @return the next element in the collection
   * @throws NoSuchElementException if there are no more elements
   */
  public Object nextElement() throws NoSuchElementException {
    Object obj = null;
    try {
      // Past the end, ArrayList's IndexOutOfBoundsException is turned into the
      // NoSuchElementException that Enumeration callers expect, and the index does not move.
      obj = get(index);
      index++;
      return obj;
    } catch (IndexOutOfBoundsException e) {
      throw new NoSuchElementException();
    } // end catch
  }
  
}
