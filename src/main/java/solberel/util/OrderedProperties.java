package solberel.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Properties that list their keys in the order they were first put, as in the file they were
 * loaded from. The key and entry sets are copies in that order.
 */
public class OrderedProperties extends Properties
{
    private Vector order = new Vector();

    public synchronized Object put(Object key, Object value)
    {
        // Only a new key is added to the order; replacing a value keeps the key's place.
        if (!containsKey(key))
            order.addElement(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key)
    {
        order.removeElement(key);
        return super.remove(key);
    }

    public synchronized void clear()
    {
        order.removeAllElements();
        super.clear();
    }

    public synchronized Enumeration keys()
    {
        // A copy is enumerated, so removing keys during the enumeration does not disturb it.
        return ((Vector) order.clone()).elements();
    }

    public Enumeration propertyNames()
    {
        // Only this object's own keys are listed; keys from the Properties defaults are not.
        return keys();
    }

    public synchronized Set keySet()
    {
        return Collections.unmodifiableSet(ordered().keySet());
    }

    public synchronized Set entrySet()
    {
        return Collections.unmodifiableSet(ordered().entrySet());
    }

    private Map ordered()
    {
        Map map = new LinkedHashMap();
        for (Iterator i = order.iterator(); i.hasNext();) {
            Object key = i.next();
            map.put(key, get(key));
        }
        return map;
    }
}
