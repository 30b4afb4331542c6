/*
 * Takes an iterator over the collection once, at construction; hasMore/next and
 * hasMoreElements/nextElement advance that same iterator.
 */
package jrun.naming;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A NamingEnumeration over the name-class pairs or the bindings that a
 * context proxy returns.
 */
public class JRunNamingEnumeration implements NamingEnumeration {

  private Iterator iterator;

  public JRunNamingEnumeration(Collection items) {
    iterator = items.iterator();
  }

  public boolean hasMore() throws NamingException {
    return iterator.hasNext();
  }

  public Object next() throws NamingException {
    try {
      return iterator.next();
    }
    catch (NoSuchElementException e) {
      // next turns running past the end into a NamingException, while nextElement lets the
      // NoSuchElementException through.
      throw new NamingException(e.getMessage());
    }
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public Object nextElement() {
    return iterator.next();
  }

  /**
   * Closing does nothing; the iterator is simply dropped with this object.
   */
  public void close() throws NamingException {
  }
}
