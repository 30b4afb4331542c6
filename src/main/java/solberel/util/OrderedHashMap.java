/*
 * HashMap that also records insertion order in two parallel lists. put, remove and clear keep
 * orderedKeys and orderedElements at matching indices, so keys(), iterator() and get(int) follow
 * that order.
 */
package solberel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OrderedHashMap extends HashMap 
{
	private ArrayList orderedKeys = new ArrayList();
	private ArrayList orderedElements = new ArrayList();

	public Iterator iterator() 
	{
		return(orderedElements.iterator());
	}

	/**
	 * An int argument selects this overload, not the key lookup get(Object).
	 */
	public Object get(int index)
	{
		return( orderedElements.get(index) );
	}

	public Iterator keys()
	{
		return( orderedKeys.iterator() );
	}
	
	public Object put(Object key, Object value) 
	{
		Object obj = super.put(key,value);
		// Replacing a non-null value drops the key's old position, so put a, put b, put a gives
		// the order b, a.
		if(obj != null)
		{
			int index = orderedKeys.indexOf(key);
			orderedKeys.remove(index);
			orderedElements.remove(index);
		}
		orderedKeys.add(key);
		orderedElements.add(value);
		return obj;
	}

	public Object remove(Object key) 
	{
		Object obj = super.remove(key);
		int index = orderedKeys.indexOf(key);
		if(index >= 0)
		{
			orderedKeys.remove(index);
			orderedElements.remove(index);
		}
		return obj;
	}

	public void clear() 
	{
		super.clear();
		orderedKeys.clear();
		orderedElements.clear();
	}
}
