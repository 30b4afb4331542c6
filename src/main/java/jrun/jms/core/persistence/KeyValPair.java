/*
 * Pairs a key with a value; two pairs are equal when both keys and both values are equal, or both
 * null.
 */
package jrun.jms.core.persistence;

/**
 * A key of a store with the object stored under it, as the finders return them.
 */
public class KeyValPair
{
    private Object m_key;
    private Object m_value;

    public KeyValPair(Object key, Object value)
    {
        m_key = key;
        m_value = value;
    }

    public Object getKey()
    {
        return m_key;
    }

    public Object getValue()
    {
        return m_value;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof KeyValPair))
            return false;
        KeyValPair _other = (KeyValPair)obj;
        return same(m_key, _other.m_key) && same(m_value, _other.m_value);
    }

    private static boolean same(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }

    public int hashCode()
    {
        // Hashes the key only, which stays consistent with equals because equal pairs share equal
        // keys.
        return (m_key == null) ? 0 : m_key.hashCode();
    }
}
