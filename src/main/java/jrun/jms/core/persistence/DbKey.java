/*
 * Wraps a long as a value key, so two DbKeys holding the same number are equal and hash alike in
 * maps and sets.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * The primary key of the rows and records of the persistent stores.
 */
public class DbKey implements Serializable
{
    static final long serialVersionUID = 1L;

    public long key;

    public DbKey()
    {
    }

    public DbKey(long key)
    {
        this.key = key;
    }

    public long getKey()
    {
        return key;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof DbKey) && ((DbKey)obj).key == key;
    }

    public int hashCode()
    {
        // Folds the high 32 bits into the low ones, as Long.hashCode does.
        return (int)(key ^ (key >>> 32));
    }

    public String toString()
    {
        return String.valueOf(key);
    }
}
