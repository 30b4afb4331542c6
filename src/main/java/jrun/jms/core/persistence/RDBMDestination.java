package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * A row of the destinations table: the serialized destination, its name and kind.
 */
public class RDBMDestination implements Serializable
{
    static final long serialVersionUID = 1L;

    long key;
    String name;
    boolean isQueue;
    /**
     * The destination in serialized form. Name and isQueue sit beside it as plain columns, so
     * lookups need not deserialize it.
     */
    byte[] destination;

    public RDBMDestination()
    {
    }

    public void setKey(long key)
    {
        this.key = key;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setIsQueue(boolean isQueue)
    {
        this.isQueue = isQueue;
    }

    public void setDestination(byte[] destination)
    {
        this.destination = destination;
    }
}
