package solberel.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/*
* A FastHashtable is a simple Hashtable replacement backed by a FastMap.
* Its methods are unsynchronized.
*/

public class FastHashtable extends Hashtable implements Serializable
{
  /**
   * All storage goes through this map; the inherited Hashtable state stays empty, so any Hashtable
   * method not overridden here sees no entries.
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
