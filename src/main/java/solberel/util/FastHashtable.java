package solberel.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Set;

/*
* A FastHashtable is a simple Hashtable replacement backed by a FastMap.
* Its methods are unsynchronized.
*/

public class FastHashtable extends Hashtable implements Serializable
{
  /**
   * All storage goes through this map; the inherited Hashtable state stays empty, so any Hashtable
   * method not overridden here sees no entries. The views and comparisons below read a copy of
   * the entries, so a change made through a view does not reach the table.
   */
  private FastMap map;

  public FastHashtable()
  {
    map = new FastMap();
  }

  public FastHashtable(int i)
  {
    map = new FastMap(i);
  }

  public int size()
  {
    return map._size;
  }

  public Object get(Object key)
  {
    return map._get(key);
  }

  public Object put(Object key, Object value)
  {
    return map._put(key, value);
  }

  public Object remove(Object key)
  {
    return map._remove(key);
  }

  public void clear()
  {
    map._clear();
  }
  public String toString()
  {
    return map.toString();
  }

  public Enumeration keys()
  {
    return new HashEnumerator(true);
  }

  public Enumeration elements()
  {
    return new HashEnumerator(false);
  }

  /**
   * Keys are compared by toString, so a key of 1 matches "1"; the scan is linear and a null key or
   * argument throws.
   */
  public boolean containsKey(Object k)
  {
    Enumeration myEnum = keys();
    while (myEnum.hasMoreElements()) {
       String key = myEnum.nextElement().toString();
       if (key.equals(k.toString())) {
        return true;
      }
    }
    return false;
  }

  public boolean containsElement(Object e)
  {
    Enumeration myEnum = elements();
    while (myEnum.hasMoreElements()) {
      Object element = myEnum.nextElement();
      if (element.equals(e)) {
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty()
  {
    return size() == 0;
  }

  /** Also answers containsValue, which Hashtable hands to this method. */
  public boolean contains(Object value)
  {
    return containsElement(value);
  }

  public Set keySet()
  {
    return copy().keySet();
  }

  public Set entrySet()
  {
    return copy().entrySet();
  }

  public Collection values()
  {
    return copy().values();
  }

  public boolean equals(Object o)
  {
    return copy().equals(o);
  }

  public int hashCode()
  {
    return copy().hashCode();
  }

  /** The clone has a map of its own, so a change to either leaves the other as it was. */
  public Object clone()
  {
    FastHashtable clone = (FastHashtable)super.clone();
    clone.map = new FastMap();
    FastMap._Iterator iter = map._iterator();
    while (iter._iterate()) {
      clone.map._put(iter._key(), iter._value());
    }
    return clone;
  }

  /** A map of the entries, walked through keys and elements together (a value may be null). */
  private HashMap copy()
  {
    HashMap copy = new HashMap();
    Enumeration keys = keys();
    Enumeration values = elements();
    while (keys.hasMoreElements()) {
      copy.put(keys.nextElement(), values.nextElement());
    }
    return copy;
  }

  public class HashEnumerator implements Enumeration, Serializable
  {
    protected FastMap._Iterator _iter;
    protected boolean _isKeylist;

    public HashEnumerator(boolean keylist)
    {
      // Each enumerator walks the live map with no synchronization, so changing the table while
      // enumerating has undefined results.
      _iter=map._iterator();
      _isKeylist = keylist;
    }

    public boolean hasMoreElements()
    {
      return _iter._hasNext();
    }

    public Object nextElement()
    {
      // Checked before advancing, so an exhausted enumeration throws instead of returning stale
      // data.
      if (!_iter._hasNext())       // as Hashtable does
        throw new NoSuchElementException();
      _iter._iterate();
      if (_isKeylist)
        return _iter._key();
      else
        return _iter._value();
    }
  }
}
